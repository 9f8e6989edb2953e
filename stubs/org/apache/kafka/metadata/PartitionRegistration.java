// Stand-in for the broker's partition registration: its replicas, and those being added and removed
// while it is reassigned.
package org.apache.kafka.metadata;

public class PartitionRegistration {
    public final int[] replicas;
    public final int[] addingReplicas;
    public final int[] removingReplicas;

    public PartitionRegistration(int[] replicas, int[] addingReplicas, int[] removingReplicas) {
        this.replicas = replicas;
        this.addingReplicas = addingReplicas;
        this.removingReplicas = removingReplicas;
    }
}
