/*
 * The three lateness states of a train's timing, from on time to very late.
 */
package fr.bramero.rera.data;

public enum TrainTimeState {
    TRAIN_ON_TIME, TRAIN_LATE, TRAIN_VERY_LATE
}
