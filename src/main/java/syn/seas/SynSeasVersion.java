/*
 * Empty SEAS subclass whose main method does nothing.
 */
package syn.seas;

public class SynSeasVersion extends SynSeasBasic{

	public static void main(String args[]) {

	}

}
