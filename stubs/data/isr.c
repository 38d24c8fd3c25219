/* isr.c: placeholder source of the stand-in sample program (see stubs/data/program.sym). */






void TIMER0_A0_ISR(void)
{
	/* TIMER0_A0_ISR, line 10 */
	/* TIMER0_A0_ISR, line 11 */
	/* TIMER0_A0_ISR, line 12 */
	/* TIMER0_A0_ISR, line 13 */
	/* TIMER0_A0_ISR, line 14 */
	/* TIMER0_A0_ISR, line 15 */
	/* TIMER0_A0_ISR, line 16 */
	/* TIMER0_A0_ISR, line 17 */
}
