/* Stand-in machinery: the store's BFRowLinkUpNode, a bill and the nodes of the bills it was made from. */
package standin;

import java.util.List;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public final class StoreLinkNode extends BFRowLinkUpNode {

    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sources;

    public StoreLinkNode(BFRowId rowId, List<BFRowLinkUpNode> sources) {
        this.rowId = rowId;
        this.sources = sources;
    }

    @Override
    public BFRowId getRowId() {
        return rowId;
    }

    /** The nodes of the bills this one was made from, each with its own sources. */
    @Override
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        return sources;
    }
}
