/*
 * Plain data holder pairing a test department name with a numeric rate.
 */
package syn.pdm;

public class AppTestRate {
	public String testDept;
	public double rate;
}
