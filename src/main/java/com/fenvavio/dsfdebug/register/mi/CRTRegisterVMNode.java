/*
 * Register view-model node that makes the register view expand when a model proxy is installed.
 * getDeltaFlags reports EXPAND for that event, and buildDelta sets EXPAND on the parent delta
 * before handing the event to the inherited delta building.
 */
package com.fenvavio.dsfdebug.register.mi;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.RegisterVMNode;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.ModelProxyInstalledEvent;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;

/**
 * Node that we provide for the Registers.  This is a sub-class of the GDB version, and additionally
 * reacts to the model proxy being installed.
 */
public class CRTRegisterVMNode extends RegisterVMNode {

    public CRTRegisterVMNode(AbstractDMVMProvider provider, DsfSession session, SyncRegisterDataAccess syncDataAccess) {
        super(provider, session, syncDataAccess);
    }

    @Override
    public int getDeltaFlags(Object e) {

        int result = super.getDeltaFlags(e);
        // The EXPAND flag replaces only a NO_CHANGE result. Any flags the superclass already
        // returns for this event are kept unchanged.
        if (result == IModelDelta.NO_CHANGE && e instanceof ModelProxyInstalledEvent) {
            result = IModelDelta.EXPAND;
        }
        return result;
    }

    @Override
    public void buildDelta(final Object e, final VMDelta parentDelta, final int nodeOffset, final RequestMonitor rm) {

        if (e instanceof ModelProxyInstalledEvent) {
            // OR-ing the flag keeps whatever flags the parent delta already carries.
            parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.EXPAND);
        }
        super.buildDelta(e, parentDelta, nodeOffset, rm);
    }

}
