/* main.c: placeholder source of the stand-in sample program (see stubs/data/program.sym). */


















void main(void)
{
	/* main, line 22 */
	/* main, line 23 */
	/* main, line 24 */
	/* main, line 25 */
	/* main, line 26 */
	/* main, line 27 */
	/* main, line 28 */
	/* main, line 29 */
	/* main, line 30 */
	/* main, line 31 */
	/* main, line 32 */
	/* main, line 33 */
	/* main, line 34 */
	/* main, line 35 */
	/* main, line 36 */
	/* main, line 37 */
	/* main, line 38 */
	/* main, line 39 */
	/* main, line 40 */
	/* main, line 41 */
	/* main, line 42 */
	/* main, line 43 */
	/* main, line 44 */
	/* main, line 45 */
	/* main, line 46 */
	/* main, line 47 */
	/* main, line 48 */
	/* main, line 49 */
	/* main, line 50 */
	/* main, line 51 */
	/* main, line 52 */
	/* main, line 53 */
	/* main, line 54 */
	/* main, line 55 */
	/* main, line 56 */
	/* main, line 57 */
}
