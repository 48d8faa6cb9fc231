/*
 * Its return value becomes the caller's result, e.g. "a1".
 */
package rendezvous;

/**
 * The handler that a server registers under an entry name; it runs in the server thread.
 */
public interface IEntry {
    Object entry(Object params);
}
