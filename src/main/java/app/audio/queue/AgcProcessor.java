/*
 * Holds the state of a custom automatic gain control: two ring buffers of squared samples, each
 * with a running average, a decaying peak, and an exponential gain ramp. The ramp keeps its start
 * gain, step count and direction, and these reset whenever the direction changes. The constructor
 * only turns settings into this state. The capture thread then reads and updates every field
 * directly, once per sample.
 */
package app.audio.queue;

import app.logger.Logger;

public class AgcProcessor {
	public enum GainDirection {
		VECTOR_ZERO,
		VECTOR_UP,
		VECTOR_DOWN
	}

	public double avgGain;
	public double avgPower;
	public int[] peakWindow;
	public int[] gainWindow;
	public int peakWindowIndex;
	public int gainWindowIndex;

	public int peakHold;
	public double peakReduce;

	public double noiseThreshold;

	public int idealAverageSq;

	public int rampSteps;
	public double currentGain;
	public double rampStartGain;
	public GainDirection gainDirection;

	public int gainTime;
	public int reduceTime;
	public int noiseTime;
	public float gainMax;
	public float gainMin;

	public AgcProcessor(double peakReduce, double noiseThreshold, int avgInTime, int avgOutTime, int timeGain, int timeReduce, int timeNoise, float gainMax, float gainMin, int idealAvg) {
		peakWindowIndex = 0;
		gainWindowIndex = 0;

		avgPower = 0;
		avgGain = 0;

		peakHold = 0;
		rampSteps = 0;

		currentGain = 1;
		rampStartGain = 1;
		gainDirection = GainDirection.VECTOR_ZERO;

		this.peakReduce = peakReduce;

		this.noiseThreshold = noiseThreshold;

		// Time settings are scaled by 8
		peakWindow = new int[avgInTime * 8];
		// Both times must be positive, because a zero time gives an empty window and the capture
		// loop's modulo by its length then throws ArithmeticException. At the 8000 Hz rate the
		// capture thread uses, 100 gives an 800-entry window.
		gainWindow = new int[avgOutTime * 8];

		// Squared so it compares directly with the averages of squared samples; an ideal average
		// of 3000 gives 9,000,000.
		idealAverageSq = idealAvg * idealAvg;

		gainTime = timeGain * 8;
		reduceTime = timeReduce * 8;
		noiseTime = timeNoise * 8;

		this.gainMax = gainMax;
		this.gainMin = gainMin;

		Logger.instance.debugOnly("AGC", String.format("Initialized with settings:\n" +
				"Peak reduce = %f\n" +
				"Noise threshold = %f\n" +
				"Average in time = %d\n" +
				"Average out time = %d\n" +
				"Time gain = %d\n" +
				"Time reduce = %d\n" +
				"Time noise = %d\n" +
				"Gain max = %f\n" +
				"Gain min = %f\n" +
				"Ideal average = %d", peakReduce, noiseThreshold, avgInTime, avgOutTime, timeGain, timeReduce, timeNoise, gainMax, gainMin, idealAvg), Logger.Importance.DEFAULT, false);
	}
}
