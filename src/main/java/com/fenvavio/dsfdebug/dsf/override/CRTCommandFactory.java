package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.dsf.commands.CLIDsfGenericCommand;
import com.fenvavio.dsfdebug.dsf.commands.CLIDsfInfoAddress;
import com.fenvavio.dsfdebug.dsf.commands.CRTMIDataDisassemble;
import com.fenvavio.dsfdebug.dsf.commands.ProxyMIDataListRegisterNames;
import com.fenvavio.dsfdebug.dsf.commands.ProxyMIDataListRegisterValues;
import com.fenvavio.dsfdebug.dsf.commands.StubInfoAll;
import com.fenvavio.dsfdebug.dsf.commands.StubMonCapabilities;
import com.fenvavio.dsfdebug.dsf.commands.StubMonSemihost;
import com.fenvavio.dsfdebug.dsf.commands.StubRegisterDisplayCoreAll;
import com.fenvavio.dsfdebug.dsf.commands.StubRegisterDisplayCoreReg;
import com.fenvavio.dsfdebug.dsf.commands.StubRegisterDisplayPeripheral;
import com.fenvavio.dsfdebug.dsf.commands.StubRegisterDisplayPeripheralList;
import com.fenvavio.dsfdebug.dsf.commands.StubRegisterModify;
import com.fenvavio.dsfdebug.dsf.commands.StubRegisterModifyPeripheral;
import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfGenericCommandInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoAddressInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubInfoAllInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubMonCapabilitiesInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubMonSemihostInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayCoreAllInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayCoreRegInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayPeripheralInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayPeripheralListInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterModifyInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterModifyPeripheralInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IStack.IFrameDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterNamesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterValuesInfo;

/**
 * Command factory that adds stub and CLI commands to the MI factory and, when the default register
 * viewer is off, routes register name and value queries through proxy commands.
 */
public class CRTCommandFactory extends CommandFactory {
    private ConsoleStreamer fConsoleStreamer;
    private StubDataService fStubDataService;
    /**
     * Defaults to true and has no setter here, so the overrides below hand off to the base MI
     * commands unless something else changes it.
     */
    private boolean useDefaultRegisterViewer = true;
    
    public ICommand<CLIDsfInfoAddressInfo> createCLIDsfAddressInfo(IDMContext context, String command) {
        return new CLIDsfInfoAddress(context,command);
    }

    public ICommand<CLIDsfGenericCommandInfo> createCLIDsfGenericCommand(IDMContext context, String command) {
        return new CLIDsfGenericCommand(context,command);
    }
    
    
    @Override
    public ICommand<MIDataListRegisterNamesInfo> createMIDataListRegisterNames(IRunControl.IContainerDMContext ctx) {
        // The proxy path needs the console streamer and stub data service, so both setters must
        // run before this flag is switched to false.
        if(useDefaultRegisterViewer) {
            return super.createMIDataListRegisterNames(ctx);
        } else {
            // The proxy gets whatever getters return at creation time; a service set later is not
            // picked up by commands already built.
            return new ProxyMIDataListRegisterNames(ctx,getConsoleStreamer(),getStubDataService());            
        }
    }
    
    @Override
    public ICommand<MIDataListRegisterNamesInfo> createMIDataListRegisterNames(IRunControl.IContainerDMContext ctx, int[] register_numbers) {
        // Same routing rule as the single-argument form, with the register subset passed through
        // unchanged.
        if(useDefaultRegisterViewer) {
            return super.createMIDataListRegisterNames(ctx,register_numbers);
        } else {
            return new ProxyMIDataListRegisterNames(ctx,getConsoleStreamer(),getStubDataService(),register_numbers);            
        }
    }
    @Override
    public ICommand<MIDataListRegisterValuesInfo> createMIDataListRegisterValues(IFrameDMContext ctx, int format) {
        // Register values follow the same switch as register names, so both views come from one
        // source at a time.
        if(useDefaultRegisterViewer) {
            return super.createMIDataListRegisterValues(ctx,format);
        } else {
            return new ProxyMIDataListRegisterValues(ctx,getConsoleStreamer(),getStubDataService(),format);
        }
    }
    
    @Override
    public ICommand<MIDataListRegisterValuesInfo> createMIDataListRegisterValues(IFrameDMContext ctx, int format, int[] reg_list) {
        if(useDefaultRegisterViewer) {
            return super.createMIDataListRegisterValues(ctx,format,reg_list);
        } else {
            return new ProxyMIDataListRegisterValues(ctx,getConsoleStreamer(),getStubDataService(),format,reg_list);
        }
    }

    /**
     * Run "info all" or equivalent stub "custom" command, displaying registers from all cores.
     * @param ctx Context to execute command on.
     * @return
     */
    public ICommand<StubInfoAllInfo> createStubInfoAll(IDMContext ctx) {
        // Stub commands take only the console streamer, not the stub data service, so they work
        // whichever register viewer is chosen.
        return new StubInfoAll(ctx,getConsoleStreamer());
    }

    /**
     * Run {@code $stub_custom} command, displaying all cores.
     * @param ctx Context to execute command on.
     * @return
     */
    public ICommand<StubRegisterDisplayCoreAllInfo> createStubRegisterDisplayCoreAll(IDMContext ctx) {
        return new StubRegisterDisplayCoreAll(ctx,getConsoleStreamer());
    }

    /**
     * Run {@code $stub_custom} command, displaying a specific register from specific core.
     * @param ctx Context to execute command on. Core in this context is ignored.
     * @param coreIndex Core index to display registers from.
     * @param coreRegisterNumber Core register to display.
     * @return
     */
    public ICommand<StubRegisterDisplayCoreRegInfo> createStubRegisterDisplayCoreReg(IDMContext ctx, int coreIndex, String coreRegisterNumber) {
        // The core comes from coreIndex, not from the context, and the register number is passed
        // on as a string.
        return new StubRegisterDisplayCoreReg(ctx,getConsoleStreamer(),coreIndex,coreRegisterNumber);
    }
    
    /**
     * Run {@code $stub_custom} command, displaying registers from peripheral.
     * @param ctx Context to execute command on.
     * @param peripheralName Peripheral to display registers from.
     * @return
     */
    public ICommand<StubRegisterDisplayPeripheralInfo> createStubRegisterDisplayPeripheral(IDMContext ctx, String peripheralName) {
        return new StubRegisterDisplayPeripheral(ctx,getConsoleStreamer(),peripheralName,false);
    }

    /**
     * Run {@code $stub_custom} command, displaying registers from peripheral.
     * @param ctx Context to execute command on.
     * @param peripheralName Peripheral to display registers from.
     * @param forceRead Refresh registers before displaying.
     * @return
     */
    public ICommand<StubRegisterDisplayPeripheralInfo> createStubRegisterDisplayPeripheral(IDMContext ctx, String peripheralName, boolean forceRead) {
        return new StubRegisterDisplayPeripheral(ctx,getConsoleStreamer(),peripheralName,forceRead);
    }

    /**
     * Run {@code $stub_custom} command, displaying list of peripherals.
     * @param ctx Context to execute command on.
     * @return
     */
    public ICommand<StubRegisterDisplayPeripheralListInfo> createStubRegisterDisplayPeripheralList(IDMContext ctx) {
        return new StubRegisterDisplayPeripheralList(ctx,getConsoleStreamer());
    }

    /**
     * Run {@code $stub_custom} command, modifying peripheral  register.
     * @param ctx Context to execute command on.
     * @param registerName Name of register to modify.
     * @param newValue New value to write into the register.
     * @return
     */
    public ICommand<StubRegisterModifyPeripheralInfo> createStubRegisterModifyPeripheral(IDMContext ctx, String registerName, String newValue) {
        return new StubRegisterModifyPeripheral(ctx,getConsoleStreamer(),registerName,newValue);
    }

    /**
     * Run {@code $stub_custom} command, modifying core register.
     * @param ctx Context to execute command on.
     * @param registerNo Number of register to modify.
     * @param newValue New value to write into the register.
     * @return
     */
    public ICommand<StubRegisterModifyInfo> createStubRegisterModify(IDMContext ctx, String registerNo, String newValue) {
        return new StubRegisterModify(ctx,getConsoleStreamer(),registerNo,newValue);
    }
    
    /**
     * Returns null until setConsoleStreamer is called, and commands built before then keep that
     * null.
     */
    public ConsoleStreamer getConsoleStreamer() {
        return fConsoleStreamer;
    }
    
    public StubDataService getStubDataService() {
        return fStubDataService;
    }
    
    public void setConsoleStreamer(ConsoleStreamer consoleStreamer) {
        fConsoleStreamer=consoleStreamer;
    }
    
    public void setStubDataService(StubDataService stubDataService) {
        fStubDataService=stubDataService;
    }

    
    public ICommand<StubMonSemihostInfo> createStubMonSemihost(IDMContext context, boolean enable) {
        return new StubMonSemihost(context,getConsoleStreamer(),enable);
    }
    
    public ICommand<StubMonCapabilitiesInfo> createStubMonCapabilities(IDMContext context) {
        return new StubMonCapabilities(context,getConsoleStreamer());
    }
    
    
    /**
     * The disassembly overloads always build CRTMIDataDisassemble, whatever the register viewer
     * setting.
     */
    public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDisassembly.IDisassemblyDMContext context, String startAddr, String endAddr, boolean mixed)  {
        return new CRTMIDataDisassemble(context, startAddr, endAddr, mixed);
    }

    public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDisassembly.IDisassemblyDMContext context, String startAddr, String endAddr, int mode) {
        return new CRTMIDataDisassemble(context, startAddr, endAddr, mode);
    }

    public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDisassembly.IDisassemblyDMContext context, String file, int linenum, int numlines, boolean mixed) {
        return new CRTMIDataDisassemble(context, file, linenum, numlines, mixed);
    }

    public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDisassembly.IDisassemblyDMContext context, String file, int linenum, int numlines, int mode) {
        return new CRTMIDataDisassemble(context, file, linenum, numlines, mode);
    }
}
