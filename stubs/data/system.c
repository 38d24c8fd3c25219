/* system.c: placeholder source of the stand-in sample program (see stubs/data/program.sym). */








void initClocks(void)
{
	/* initClocks, line 12 */
	/* initClocks, line 13 */
	/* initClocks, line 14 */
	/* initClocks, line 15 */
	/* initClocks, line 16 */
	/* initClocks, line 17 */
	/* initClocks, line 18 */
	/* initClocks, line 19 */
	/* initClocks, line 20 */
	/* initClocks, line 21 */
	/* initClocks, line 22 */
	/* initClocks, line 23 */
	/* initClocks, line 24 */
	/* initClocks, line 25 */
	/* initClocks, line 26 */
	/* initClocks, line 27 */
	/* initClocks, line 28 */
	/* initClocks, line 29 */
	/* initClocks, line 30 */
	/* initClocks, line 31 */
}


void initGpio(void)
{
	/* initGpio, line 37 */
	/* initGpio, line 38 */
	/* initGpio, line 39 */
	/* initGpio, line 40 */
	/* initGpio, line 41 */
	/* initGpio, line 42 */
	/* initGpio, line 43 */
	/* initGpio, line 44 */
	/* initGpio, line 45 */
	/* initGpio, line 46 */
	/* initGpio, line 47 */
	/* initGpio, line 48 */
	/* initGpio, line 49 */
	/* initGpio, line 50 */
	/* initGpio, line 51 */
}


void delayMs(void)
{
	/* delayMs, line 57 */
	/* delayMs, line 58 */
	/* delayMs, line 59 */
	/* delayMs, line 60 */
	/* delayMs, line 61 */
	/* delayMs, line 62 */
	/* delayMs, line 63 */
	/* delayMs, line 64 */
	/* delayMs, line 65 */
}
