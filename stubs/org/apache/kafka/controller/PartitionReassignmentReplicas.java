// Stand-in for the controller's reassignment helper: the replicas a partition has once its reassignment completes.
package org.apache.kafka.controller;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.metadata.PartitionRegistration;

public final class PartitionReassignmentReplicas {
    private PartitionReassignmentReplicas() {
    }

    public static List<Integer> targetReplicas(PartitionRegistration partition) {
        List<Integer> removing = Arrays.stream(partition.removingReplicas).boxed().collect(Collectors.toList());
        return Arrays.stream(partition.replicas).boxed().filter(r -> !removing.contains(r)).collect(Collectors.toList());
    }
}
