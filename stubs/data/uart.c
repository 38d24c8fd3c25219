/* uart.c: placeholder source of the stand-in sample program (see stubs/data/program.sym). */




















void uartSend(void)
{
	/* uartSend, line 24 */
	/* uartSend, line 25 */
	/* uartSend, line 26 */
	/* uartSend, line 27 */
	/* uartSend, line 28 */
	/* uartSend, line 29 */
	/* uartSend, line 30 */
	/* uartSend, line 31 */
	/* uartSend, line 32 */
	/* uartSend, line 33 */
	/* uartSend, line 34 */
	/* uartSend, line 35 */
	/* uartSend, line 36 */
	/* uartSend, line 37 */
	/* uartSend, line 38 */
	/* uartSend, line 39 */
}
