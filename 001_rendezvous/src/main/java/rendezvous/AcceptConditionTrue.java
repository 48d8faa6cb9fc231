/*
 * An IAcceptCondition that always holds, letting every queued call through.
 */
package rendezvous;

public class AcceptConditionTrue implements IAcceptCondition {
    @Override
    public boolean isAcceptable() {
        return true;
    }
}
