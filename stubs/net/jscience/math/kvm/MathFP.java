/*
 * Stand-in for MathFP, the fixed-point maths library that the game was built against, which no
 * package registry serves. Only the four members that GameCanvas.drawBoard calls are here, on
 * 16.16 fixed-point numbers.
 */
package net.jscience.math.kvm;

public class MathFP {
	private static final int SHIFT = 16;

	/** Whole number to fixed point. */
	public static int toFP(int i) {
		return i << SHIFT;
	}

	/** Fixed point to whole number, rounded down. */
	public static int toInt(int f) {
		return f >> SHIFT;
	}

	/** Product of two fixed-point numbers. */
	public static int mul(int f1, int f2) {
		return (int) (((long) f1 * f2) >> SHIFT);
	}

	/** Quotient of two fixed-point numbers. */
	public static int div(int f1, int f2) {
		return (int) (((long) f1 << SHIFT) / f2);
	}
}
