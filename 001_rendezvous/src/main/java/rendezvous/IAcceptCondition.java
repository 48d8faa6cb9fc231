/*
 * A lambda such as () -> false keeps matching calls queued.
 */
package rendezvous;

/**
 * The guard of a selective accept: a queued call is served only while this holds.
 */
public interface IAcceptCondition {
    boolean isAcceptable();
}
