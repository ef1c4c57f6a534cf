package so.plotline.insights.Tasks;

/** Holds how often, in seconds, journey decisions are taken (the config's decisionTaskInterval). */
public class DecisionScheduler {
    public final int decisionTaskInterval;

    public DecisionScheduler(int decisionTaskInterval) {
        this.decisionTaskInterval = decisionTaskInterval;
    }
}
