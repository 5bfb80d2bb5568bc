package com.fenvavio.dsfdebug.register.mi;

import com.fenvavio.dsfdebug.Activator;

import java.lang.reflect.Field;
import java.util.Map;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterGroupVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterVMProvider;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

/**
 * This is the VMProvider for registers (or more precisely the Registers tab)
 * It just exchanges the RegisterVMNode for the CRTRegisterVMNode
 */
public class CRTRegisterVMProvider extends RegisterVMProvider {

    public CRTRegisterVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext, DsfSession session) {
        super(adapter, presentationContext, session);

        // Use the initialisation process to exchange the RegisterVMNode for our own one
        final IRootVMNode rootNode = getRootVMNode();
        // Precondition: the register group node must be an immediate child of the root, because
        // findNode looks one level down only and returns null otherwise.
        final RegisterGroupVMNode registerGroupNode = (RegisterGroupVMNode) findNode(rootNode, RegisterGroupVMNode.class);
        // The new node is given the group node's sync data access, so it reads registers through
        // the same object the group uses.
        final IVMNode registerNode = new CRTRegisterVMNode(this, getSession(), registerGroupNode.getSyncRegisterDataAccess());
        replaceRegisterVMNode(registerGroupNode, new IVMNode[] {registerNode} );
    }

    /**
     * Simple way to find a node of the specified type
     * Note it only looks at immediate children
     * @param root
     * @param clazz
     * @return the first matching child node, or null
     */
    private IVMNode findNode(final IVMNode root, final Class<RegisterGroupVMNode> clazz) {

        final IVMNode[] existingChildNodes = getChildNodesMap().get(root);
        for (final IVMNode ivmNode : existingChildNodes) {
            // isAssignableFrom also matches subclasses, so the first child of the requested type
            // or any subtype is returned.
            if (clazz.isAssignableFrom(ivmNode.getClass())) {
                return ivmNode;
            }
        }
        return null;
    }

    /**
     * Our version of addChildNodes which swaps unwanted nodes for ones we want
     * @param root
     * @param newNodes
     */
    private void replaceRegisterVMNode(final IVMNode root, final IVMNode[] newNodes) {
        final Map<IVMNode, IVMNode[]> childMap = getChildNodesMap();
        final IVMNode[] children = childMap.get(root);
        // The swap happens only when the group has exactly one child, that child is a
        // RegisterVMNode and the replacement is a single CRTRegisterVMNode. In any other shape the
        // tree is left as it is.
        if (children.length == 1) {
            if (children[0] instanceof RegisterVMNode) {
                final RegisterVMNode rvmnode = (RegisterVMNode) children[0];
                final IVMNode[] rvmkids = getChildNodesMap().get(rvmnode);

                if (newNodes.length == 1 && newNodes[0] instanceof CRTRegisterVMNode) {
                    // Order matters: the old node's children are moved to the new node first, then
                    // the new node takes the old one's place in the group (addChildNodes appends).
                    // Only after that is the old node's entry removed and the node disposed.
                    addChildNodes(newNodes[0], rvmkids);
                    childMap.put(root, new IVMNode[0]);
                    addChildNodes(root, newNodes);

                    childMap.remove(rvmnode);
                    rvmnode.dispose();
                }
            }
        }
    }

    /**
     * @return the field fChildNodesMap, refer to our super-class
     */
    private Map<IVMNode, IVMNode[]> getChildNodesMap() {
        // Unchecked cast of the reflected field. The value is null when the field could not be
        // read.
        return (Map<IVMNode, IVMNode[]>) getAbstractVMProviderField("fChildNodesMap"); //$NON-NLS-1$
    }

    /**
     * Get the named field from our super-class
     * @param fieldName
     * @return the field value, or null if it could not be read
     */
    private Object getAbstractVMProviderField(final String fieldName) {

        Object object = null;
        try {
            // getDeclaredField does not search superclasses, so the lookup must name
            // AbstractVMProvider, where the field is declared, rather than this class.
            final Field field = AbstractVMProvider.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            object = field.get(this);
        } catch (final Exception e) {
            // Any reflection failure, such as a missing field or refused access, is reported, and
            // null is returned.
            Activator.getDefault().reportException(e);
        }
        return object;
    }

}
