package com.fenvavio.dsfdebug.register.model;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoLineInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoSymbolInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayCoreAllInfo;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.dsfdebug.register.mi.CRTMIRegisters;

import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.Assert;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Reports a fault
 */
public class CRTFaultHandler {

    /**
     * Appended to a fault register line when the stub did not report that register.
     */
    private static final String INVALID = " [INVALID]"; //$NON-NLS-1$
    private static final String FAULTS_NAME = "Faults"; //$NON-NLS-1$
    private static final String VECTPC_NAME = "VECTPC"; //$NON-NLS-1$
    private static final String CFSR_NAME = "CFSR"; //$NON-NLS-1$
    private static final String BFAR_NAME = "BFAR"; //$NON-NLS-1$
    private static final String MMAR_NAME = "MMAR"; //$NON-NLS-1$
    private static final String IPSR_NAME = "IPSR"; //$NON-NLS-1$

    private static final String FAULT_PC = "Fault PC"; //$NON-NLS-1$
    private static final String FAULT_STATUS_REGISTERS = "Fault status registers:\n"; //$NON-NLS-1$

    private static final String PSP_NAME = "PSP"; //$NON-NLS-1$
    private static final String LR_NAME = "LR"; //$NON-NLS-1$
    private static final String SP_NAME = "SP"; //$NON-NLS-1$
    private static final String STACKED_REGISTERS = "Stacked registers:\n"; //$NON-NLS-1$

    private static final String NEWLINE = "\n"; //$NON-NLS-1$
    /**
     * %-10s left-justifies the name in 10 columns, so each "=" lines up.
     */
    private static final String REGISTER_DISPLAY_STRING_FORMAT = "%-10s = %s"; //$NON-NLS-1$
    private static final String IPSR_REGISTER_DISPLAY_STRING_FORMAT = "%-10s = %s: %s"; //$NON-NLS-1$

    /**
     * %08x prints the int as eight zero-padded hex digits. A negative int prints as its
     * two's-complement form, e.g. -1 prints as ffffffff.
     */
    private static final String REGISTER_DISPLAY_HEX_FORMAT = "%-10s = %08x"; //$NON-NLS-1$
    private static final String FILE_LINE_FORMAT = "File: %s  Line: %d"; //$NON-NLS-1$

    public static final String NO_FAULT_TO_DISPLAY = "No fault to display"; //$NON-NLS-1$

    /**
     * Indices into fFaultRegisters. They must match the array order: CFSR at 0, MMAR at 3, BFAR at
     * 4.
     */
    private static final int CFSR_INDEX = 0;
    private static final int MMAR_INDEX = 3;
    private static final int BFAR_INDEX = 4;

    /**
     * This is used to describe the register, its name, offset from base value, and description
     */
    private static class RegisterDescriptor {
        // Name of register
        String fName;
        // Description
        String fDescription;
        // Offset from the start address
        int fOffset;
        // Value in memory at this offset
        int fValue;

        /**
         * Starts true and is cleared only through setValid.
         */
        boolean isValid;

        // Constructor.
        RegisterDescriptor(final String name, final int offset) {
            this(name, offset, null);
        }

        // Constructor.
        RegisterDescriptor(final String name, final int offset, final String description) {
            fName = name;
            fOffset = offset;
            fDescription = description;

            isValid = true;
        }

        public void setValid(final boolean isValid) {
            this.isValid = isValid;
        }

        public String getDescription() {
            return fDescription;
        }

        public String getName() {
            return fName;
        }

        public int getOffset() {
            return fOffset;
        }

        public int getValue() {
            return fValue;
        }

        public void setValue(final String value) {
            // Long.decode accepts "0x", "#" and leading-zero octal forms. Parsing as a long and
            // then casting lets unsigned 32-bit values fit, e.g. "0xFFFFFFFF" becomes -1.
            // Non-numeric text throws NumberFormatException.
            final long val = Long.decode(value);
            setValue((int)val);
        }
        public void setValue(final int fValue) {
            this.fValue = fValue;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Layout is hex value, then the invalid marker, then the description in brackets if
            // present.
            sb.append(String.format(REGISTER_DISPLAY_HEX_FORMAT, getName(), getValue()));
            if (!isValid) {
                sb.append(INVALID);
            }
            final String desc = getDescription();
            if (desc != null) {
                sb.append(String.format(" (%s)", desc)); //$NON-NLS-1$
            }
            return sb.toString();
        }
    }

    /**
     * These are the various fault registers, read from consecutive addresses starting at
     * FAULT_STATUS_REGISTERS_BASE.
     *
     * CFSR:0xE000ED28, HFSR:0xE000ED2C, DFSR:0xE000ED30, MMAR:0xE000ED34, BFAR:0xE000ED38, AFSR:0xE000ED3C
     */
    private final static RegisterDescriptor[] fFaultRegisters =
    {
        // Configurable Fault Status Register Consists of MMSR, BFSR and UFSR
        new RegisterDescriptor("CFSR", 0x00, "Configurable Fault Status Register"), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$

        // Hard Fault Status Register
        new RegisterDescriptor("HFSR", 0x04, "Hard Fault Status Register"), //$NON-NLS-1$ //$NON-NLS-2$

        // Debug Fault Status Register
        new RegisterDescriptor("DFSR", 0x08, "Debug Fault Status Register"), //$NON-NLS-1$ //$NON-NLS-2$
        // MemManage Fault Address register
        new RegisterDescriptor("MMAR", 0x0C, "MemManage Fault Address Register"), //$NON-NLS-1$//$NON-NLS-2$
        // Bus Fault Address Register
        new RegisterDescriptor("BFAR", 0x10, "Bus Fault Address Register"), //$NON-NLS-1$ //$NON-NLS-2$
        // Auxiliary Fault Status Register
        new RegisterDescriptor("AFSR", 0x14, "Auxiliary Fault Status Register") //$NON-NLS-1$//$NON-NLS-2$
    };

    /** These are the stacked registers, which are dumped to the stack by the CPU when an exception occurs */
    private final static RegisterDescriptor[] fStackedRegisters =
    {
        new RegisterDescriptor("R0", 0x00), //$NON-NLS-1$
        new RegisterDescriptor("R1", 0x04), //$NON-NLS-1$
        new RegisterDescriptor("R2", 0x08), //$NON-NLS-1$
        new RegisterDescriptor("R3", 0x0C), //$NON-NLS-1$
        new RegisterDescriptor("R12", 0x10), //$NON-NLS-1$

        new RegisterDescriptor("LR", 0x14), //$NON-NLS-1$
        new RegisterDescriptor("PC", 0x18), //$NON-NLS-1$
        new RegisterDescriptor("PSR", 0x1C) //$NON-NLS-1$
    };

    /** Stack pointer at the time of the exception */
    private final static RegisterDescriptor fStackPointer =
        new RegisterDescriptor(SP_NAME, 0x00);

    /** The starting base address of the fault registers */
    private static final String FAULT_STATUS_REGISTERS_BASE = "0xe000ed28"; //$NON-NLS-1$

    private IGDBControl fCommandControl;
    private CRTCommandFactory fCommandFactory;
    private final IDMContext dmContext;
    private final DsfSession session;
    private IVMNode fVMNode;
    private String fSelectedRegisterName = null;

    /** Constructor. */
    public CRTFaultHandler(final IStructuredSelection selection, final IDMContext idmc) {
        this.dmContext = idmc;

        // Only the first selected element is examined.
        final Object selectionElement = selection.getFirstElement();
        if (selectionElement instanceof IDMVMContext)
        {
            final IDMVMContext context = ((IDMVMContext)selectionElement);
            fVMNode = context.getVMNode();

            final IDMContext dmc = context.getDMContext();
            // The register name is recorded only for CRT register contexts. It stays null
            // otherwise.
            if (dmc instanceof CRTMIRegisters.CRTMIRegisterDMC) {
                // Keep record of the name of the selected register
                fSelectedRegisterName = ((CRTMIRegisters.CRTMIRegisterDMC) dmc).getName();
            }
        }
        // Precondition: the first selected element must be an IDMVMContext, otherwise this
        // assertion fails.
        Assert.isNotNull(fVMNode);

        // If the session is not found, the command control and factory stay null, and decodeFault
        // then returns NO_FAULT_TO_DISPLAY.
        this.session = DsfSession.getSession(this.dmContext.getSessionId());
        if (this.session != null) {
            // The tracker is disposed as soon as the service is fetched. Only the service
            // reference is kept.
            DsfServicesTracker tracker = new DsfServicesTracker(Activator.getDefault().getBundle().getBundleContext(), this.session.getId());
            this.fCommandControl = tracker.getService(IGDBControl.class);
            if (tracker!= null) {
                tracker.dispose();
                tracker = null;
            }

            final CommandFactory cf = fCommandControl.getCommandFactory();
            // The stub and CLI commands used below are created through CRTCommandFactory, so any
            // other factory is rejected.
            if (!(cf instanceof CRTCommandFactory)) {
                throw new IllegalStateException("Unable to access GDB MI"); //$NON-NLS-1$
            }
            this.fCommandFactory = (CRTCommandFactory)cf;
        }
    }

    /**
     * Converts a memory packet to an integer.
     * @param packet: The memory return packet.
     * @param offset: The byte offset from the start of the packet.
     */
    private int bytes2int(final MemoryByte[] packet, final int offset) {
        // Little-endian: the byte at offset is least significant. Bytes 78 56 34 12 give
        // 0x12345678. The packet must hold at least offset + 4 bytes.
        return
            ((packet[offset + 3].getValue() & 0xFF) << 24) |
            ((packet[offset + 2].getValue() & 0xFF) << 16) |
            ((packet[offset + 1].getValue() & 0xFF) << 8) |
            (packet[offset].getValue() & 0xFF);
    }

    /**
     * Builds a multi-line fault report. It never returns an empty string; NO_FAULT_TO_DISPLAY is
     * returned instead.
     */
    public String decodeFault() {

        final StringBuilder sb = new StringBuilder();

        /** Get the details of the fault, storing in our string buffer */
        if (fCommandFactory != null) {
            final StubRegister[] stubRegisters = getStubRegisters();
            if (stubRegisters != null) {
                final StubRegister vectpcReg = StubRegister.findRegister(stubRegisters, VECTPC_NAME);
                final StubRegister faultsReg = StubRegister.findRegister(stubRegisters, FAULTS_NAME);
                final StubRegister ipsrReg = StubRegister.findRegister(stubRegisters, IPSR_NAME);
                // A fault is assumed whenever the stub reports VECTPC or Faults.
                boolean isFault = (vectpcReg != null || faultsReg != null);
                if (!isFault) {
                    // Check to see if the stub thinks we are actually in an Interrupt
                    try {
                        // A missing IPSR or an unparseable value ends here; the catch below then
                        // checks for an explicit request.
                        final int ipsr = Integer.decode(ipsrReg.getAltValue());
                        // A non-zero low 9 bits of IPSR means an exception is active. For example,
                        // 0x00000003 masks to 3, while 0x01000000 masks to 0.
                        if ((ipsr &0x1FF) != 0) {
                            // We are in an IRQ of some description, so should be able to decode the fault
                            isFault = true;
                        } else if (FAULTS_NAME.equalsIgnoreCase(fSelectedRegisterName)) {
                            // Did they explicity ask to see the fault status
                            isFault = true;
                        }
                    } catch (final Exception e) {
                        // Without a readable IPSR, only an explicit request shows the fault status
                        isFault = FAULTS_NAME.equalsIgnoreCase(fSelectedRegisterName);
                    }
                }

                if (faultsReg != null) {
                    sb.append(String.format(REGISTER_DISPLAY_STRING_FORMAT,
                        faultsReg.getName(),
                        faultsReg.getValue()
                        ));
                    sb.append(NEWLINE);
                }

                if (vectpcReg != null) {
                    // Both lookups use the VECTPC value string as the address, and each can block
                    // for up to 10 seconds.
                    final String symbol = getSymbol(vectpcReg.getValue());
                    final String line = getLineInfo(vectpcReg.getValue());

                    sb.append(String.format(REGISTER_DISPLAY_STRING_FORMAT,
                            FAULT_PC,
                            vectpcReg.getValue()
                            ));
                        sb.append(NEWLINE);

                    // The empty name pads to 10 spaces, so symbol and line text align under the
                    // value column.
                    sb.append(String.format(REGISTER_DISPLAY_STRING_FORMAT,
                        new String(),
                        symbol
                        ));
                    sb.append(NEWLINE);
                    if (line != null) {
                        sb.append(String.format(REGISTER_DISPLAY_STRING_FORMAT,
                            new String(),
                            line
                            ));
                        sb.append(NEWLINE);
                    }
                }

                if (isFault) {
                    // Six registers of 4 bytes each gives 24 bytes read from the base address.
                    final MemoryByte[] memory = readMemory(FAULT_STATUS_REGISTERS_BASE, fFaultRegisters.length * 4);
                    if (memory != null) {
                        // extract the register values.
                        extractRegisters(memory, fFaultRegisters);

                        // Take the values reported by the stub where available, and mark the others invalid
                        validateFaultRegisters(stubRegisters);

                        sb.append(NEWLINE);
                        sb.append(FAULT_STATUS_REGISTERS);

                        if (ipsrReg != null) {
                            sb.append(String.format(IPSR_REGISTER_DISPLAY_STRING_FORMAT,
                                ipsrReg.getName(),
                                ipsrReg.getAltValue(),
                                ipsrReg.getValue()
                                ));
                            sb.append(NEWLINE);
                        }

                        // Append to string buffer
                        formatRegisters(fFaultRegisters, sb);
                    }

                    sb.append(NEWLINE);
                    sb.append(STACKED_REGISTERS);

                    // Bit 2 of LR selects the frame: set means the process stack (PSP), clear
                    // means SP. For example, 0xFFFFFFFD uses PSP and 0xFFFFFFF9 uses SP.
                    String spName = SP_NAME;
                    // See if LR's bit 2 is set
                    final StubRegister lrReg = StubRegister.findRegister(stubRegisters, LR_NAME);
                    if (lrReg != null) {
                        final long lr = Long.decode(lrReg.getValue());
                        if ((lr & 0x04) == 0x04) {
                            spName = PSP_NAME;
                        }
                    }

                    final StubRegister spReg = StubRegister.findRegister(stubRegisters, spName);
                    if (spReg != null) {
                        // Eight stacked registers of 4 bytes each gives 32 bytes read from the
                        // chosen stack pointer.
                        final MemoryByte[] stackRegs = readMemory(spReg.getValue(), fStackedRegisters.length * 4);
                        if (stackRegs != null) {
                            extractRegisters(stackRegs, fStackedRegisters);
                        }
                        // The descriptors are shared, so values left from an earlier fault are marked
                        // invalid when the stack cannot be read.
                        for (final RegisterDescriptor element : fStackedRegisters) {
                            element.setValid(stackRegs != null);
                        }
                        // Append to string buffer
                        formatRegisters(fStackedRegisters, sb);

                        try {
                            // The SP value is accepted with or without a "0x" prefix and parsed as
                            // hex. A parse failure omits only the SP line.
                            String spVal = spReg.getValue().toLowerCase();
                            if (spVal.startsWith("0x")) { //$NON-NLS-1$
                                spVal = spVal.substring(2);
                            }
                            final long val = Long.valueOf(spVal, 16);
                            // Writes the field directly rather than through setValue, since the
                            // value is already an int.
                            fStackPointer.fValue = (int) val;
                            formatRegister(fStackPointer, sb);
                        } catch (final Exception e) {
                            // SP value could not be parsed
                        }
                    }
                }
            }
        }

        // trim removes the leading NEWLINE that precedes a section when nothing came before it.
        String details = sb.toString().trim();
        if (details.isEmpty()) {
            details = NO_FAULT_TO_DISPLAY;
        }
        return details;
    }

    private void setRegFromStub(final StubRegister[] stubRegisters, final String name, final int index) {
        final StubRegister reg = StubRegister.findRegister(stubRegisters, name);
        // A value of "ignore" keeps the memory-read value. The register is still marked valid,
        // because the stub did report it.
        if (reg != null
            && (!"ignore".equalsIgnoreCase(reg.getValue()))
        ) {
            fFaultRegisters[index].setValue(reg.getValue());
        }

        // A register not reported by the stub is marked invalid
        fFaultRegisters[index].setValid(reg != null);
    }

    /**
     * Validate
     * Overrides the CFSR, BFAR and MMAR values with those reported by the stub,
     * marking the ones the stub did not report as invalid
     */
    private void validateFaultRegisters(final StubRegister[] stubRegisters) {
        setRegFromStub(stubRegisters, CFSR_NAME, CFSR_INDEX);
        setRegFromStub(stubRegisters, BFAR_NAME, BFAR_INDEX);
        setRegFromStub(stubRegisters, MMAR_NAME, MMAR_INDEX);
    }

    /**
     * Extracts the registers from the memory.
     * @param memory: The byte values returned from reading the memory.
     * @param registerDescriptor: The register descriptors.
     */
    private void extractRegisters(final MemoryByte[] memory, final RegisterDescriptor[] registerDescriptor) {

        // Each descriptor offset plus 4 must lie within the memory array.
        for (final RegisterDescriptor element : registerDescriptor) {
            element.setValue(bytes2int(memory, element.getOffset()));
        }
    }

    /**
     * Generates the register strings
     * @param registerDescriptor: Its a list of register descriptors.
     * @param sb: Where the string representation is appended to.
     */
    private void formatRegisters(final RegisterDescriptor[] registerDescriptor, final StringBuilder sb) {

        for (final RegisterDescriptor element : registerDescriptor) {
           formatRegister(element, sb);
        }
    }

    /**
     * Formats each register value.
     * @param registerDescriptor: Our internal format.
     * @param sb: Where the string representation is appended to.
     */
    private void formatRegister(final RegisterDescriptor registerDescriptor, final StringBuilder sb) {
       sb.append(registerDescriptor.toString());
       sb.append(NEWLINE);
    }

    /**
     * Get the original context. */
    public IDMContext getContext() {
        return this.dmContext;
    }

    private StubRegister[] getStubRegisters() {

        // Blocks for up to 10 seconds. Returns null on timeout, failure or interruption.
        final ICommand<StubRegisterDisplayCoreAllInfo> regs = fCommandFactory.createStubRegisterDisplayCoreAll(this.dmContext);
        final Query<StubRegisterDisplayCoreAllInfo> query = new Query<StubRegisterDisplayCoreAllInfo>() {
            @Override
            protected void execute(final DataRequestMonitor<StubRegisterDisplayCoreAllInfo> rm) {
                fCommandControl.queueCommand(regs, rm);
            }
        };

        // execute only queues the command. The get below is what blocks the calling thread until
        // the reply arrives.
        ImmediateExecutor.getInstance().execute(query);

        StubRegister[] stubRegisters = null;
        try {
            stubRegisters = query.get(10, TimeUnit.SECONDS).getResult();
        } catch (final Exception e) {
            // do nothing
        }

        return stubRegisters;
    }

    /** Gets the symbol information from the address. */
    private String getSymbol(final String address) {

        // Symbol and line lookups use the command control's context, whereas stub and memory
        // commands use the selection's context.
        final ICommand<CLIDsfInfoSymbolInfo> eval = fCommandFactory.createCLIDsfSymbolInfo(fCommandControl.getContext(), address);
        final Query<CLIDsfInfoSymbolInfo> query = new Query<CLIDsfInfoSymbolInfo>() {
            @Override
            protected void execute(final DataRequestMonitor<CLIDsfInfoSymbolInfo> rm) {
                fCommandControl.queueCommand(eval, rm);
            }
        };

        ImmediateExecutor.getInstance().execute(query);

        String output = null;
        try {
            output = query.get(10, TimeUnit.SECONDS).getSymbol();
        } catch (final Exception e) {
            // do nothing
        }

        return output;
    }

    /** Gets the line information from the address. */
    private String getLineInfo(final String address) {

        final ICommand<CLIDsfInfoLineInfo> eval = fCommandFactory.createCLIDsfLineInfo(fCommandControl.getContext(), address);
        final Query<CLIDsfInfoLineInfo> query = new Query<CLIDsfInfoLineInfo>() {
            @Override
            protected void execute(final DataRequestMonitor<CLIDsfInfoLineInfo> rm) {
                fCommandControl.queueCommand(eval, rm);
            }
        };

        ImmediateExecutor.getInstance().execute(query);

        String output = null;
        try {
            final CLIDsfInfoLineInfo info = query.get(10, TimeUnit.SECONDS);
            // When no file name is returned, the command's message is reported instead.
            if (info.getFileName() != null) {
                output = String.format(FILE_LINE_FORMAT, info.getFileName(), info.getLineNumber());
            }
            else {
                output = info.getMessage();
            }

        } catch (final Exception e) {
            // do nothing
        }

        return output;
    }

    private MemoryByte[] readMemory(final String address, final int length) {

        // Reads length bytes starting at the address, with a byte offset of 0.
        final ICommand<MIDataReadMemoryBytesInfo> mem = fCommandFactory.createMIDataReadMemoryBytes(dmContext, address, 0L, length);
        final Query<MIDataReadMemoryBytesInfo> query = new Query<MIDataReadMemoryBytesInfo>() {
            @Override
            protected void execute(final DataRequestMonitor<MIDataReadMemoryBytesInfo> rm) {
                fCommandControl.queueCommand(mem, rm);
            }
        };

        ImmediateExecutor.getInstance().execute(query);

        MemoryByte[] memory = null;
        try {
            memory = query.get(10, TimeUnit.SECONDS).getMIMemoryBlock();
        } catch (final Exception e) {
            // do nothing
        }

        return memory;
    }
}
