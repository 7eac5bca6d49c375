/*
 * Declares a contract for cancelling work by name, applying job configurations and reporting
 * whether it is active.
 */
package unnamed;

public interface Collector {
    void cancelWork(String name);
    void configure(JobConfig... configs);
    boolean isActive();
}
