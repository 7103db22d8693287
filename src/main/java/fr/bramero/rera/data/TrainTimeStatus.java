/*
 * A mutable holder with public fields for two times, their ratio and a TrainTimeState.
 */
package fr.bramero.rera.data;

/**
 * Remaining travel time of a train, estimated and theoretical, in minutes.
 */
public class TrainTimeStatus {
    public double estimated;
    public double theoretical;
    public double ratio;
    public TrainTimeState status;
}
