/* adc.c: placeholder source of the stand-in sample program (see stubs/data/program.sym). */













void adcSample(void)
{
	/* adcSample, line 17 */
	/* adcSample, line 18 */
	/* adcSample, line 19 */
	/* adcSample, line 20 */
	/* adcSample, line 21 */
	/* adcSample, line 22 */
	/* adcSample, line 23 */
	/* adcSample, line 24 */
	/* adcSample, line 25 */
	/* adcSample, line 26 */
	/* adcSample, line 27 */
	/* adcSample, line 28 */
	/* adcSample, line 29 */
	/* adcSample, line 30 */
	/* adcSample, line 31 */
	/* adcSample, line 32 */
	/* adcSample, line 33 */
	/* adcSample, line 34 */
	/* adcSample, line 35 */
	/* adcSample, line 36 */
	/* adcSample, line 37 */
	/* adcSample, line 38 */
	/* adcSample, line 39 */
	/* adcSample, line 40 */
}
