/* Stand-in of the platform's BOTP link-up tree node: a bill and the bills it was made from. The store's
   implementation is standin.StoreLinkNode. */
package kd.bos.entity.botp.runtime;

import java.util.List;

public abstract class BFRowLinkUpNode {

    public abstract BFRowId getRowId();

    /** Every source node up the tree, nearest first; empty for a bill made from nothing. */
    public abstract List<BFRowLinkUpNode> findAllSourceNodes();
}
