package com.valdador.plugin.framework.cluster;

import lombok.Value;

/**
 * The id of this node of a cluster.
 */
@Value
public class NodeId {

    String value;
}
