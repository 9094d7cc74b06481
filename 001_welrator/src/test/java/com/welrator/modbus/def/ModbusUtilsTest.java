/*
 * Checks ModbusUtils' conversion between values and 16-bit registers for each type name. It also
 * drives ModbusDef nodes against jamod's process image: send answers each request with its own
 * createResponse, which jamod builds from the image set on ModbusCoupler, so writes land in the
 * image and reads come back from it. The init test builds a definition from XML, loads the
 * register's value, and runs the init op.
 */
package com.welrator.modbus.def;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welrator.modbus.TransactionComplete;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

class ModbusUtilsTest {

	@Test
	void roundTripEachType() {
		// Values sit near the edges of their types, such as uint16's maximum, a uint32 above the
		// int range and an int64 near its minimum; each type is paired with its le variant.
		Object[][] cases = {
			{ "uint16", 65535 }, { "int16", -2 },
			{ "int32", -100000 }, { "int32le", -100000 },
			{ "uint32", 4000000000L }, { "uint32le", 4000000000L },
			{ "int64", Long.MIN_VALUE + 5 }, { "int64le", Long.MIN_VALUE + 5 },
			{ "float32", -1.25f }, { "float32le", -1.25f },
			{ "float64", -1.3d }, { "float64le", -1.3d },
		};
		for (Object[] c : cases) {
			String type = (String)c[0];
			Register[] regs = ModbusUtils.toRegisters(c[1], type);
			assertEquals(ModbusUtils.getSizeByType(type), regs.length, type);
			// read behind one leading register, so the offset counts too
			InputRegister[] read = new InputRegister[regs.length + 1];
			// The filler register at index 0 means toValue must honour offset 1.
			read[0] = new SimpleRegister(0x7777);
			System.arraycopy(regs, 0, read, 1, regs.length);
			// assertEquals compares boxed objects, so toValue must return the same wrapper type as
			// the case value, for example Long for uint32 and Float for float32.
			assertEquals(c[1], ModbusUtils.toValue(type, read, 1), type);
		}
	}

	/** Three coils through a definition whose device is jamod's process image: write 4, read 4. */
	@Test
	void coilsReadBackWhatWasWritten() throws Exception {
		SimpleProcessImage image = new SimpleProcessImage();
		for (int i = 0; i < 3; i++) image.addDigitalOut(new SimpleDigitalOut(false));
		// The process image is global on the coupler, so each test installs its own before any
		// request.
		ModbusCoupler.getReference().setProcessImage(image);
		ModbusDef md = new ModbusDef() {
			@Override
			protected void send(ModbusRequest req, TransactionComplete async) {
				// Answers at once on the caller's thread, without a network.
				async.onTransactionDone(req, req.createResponse());
			}
		};
		Regs coils = new RegsBit("coils", Regs.Type.Coils);
		md.add(coils);
		RegBit bits = new RegBit("bits");
		bits.setMode(Reg.Mode.ReadWrite);
		bits.setAddr(0);
		bits.setSize(3);
		coils.add(bits);
		bits.sendValue(4, null);
		// Writing 4 (binary 100) to three coils sets coil 0, so the highest of the three bits goes
		// to the lowest address.
		assertTrue(image.getDigitalOut(0).isSet());
		ReadCoilsRequest read = new ReadCoilsRequest(0, 3);
		// Reading the three coils back must yield the same 4.
		bits.processReadResponse(read, read.createResponse());
		assertEquals(4, bits.getValue());
	}

	/** An init check of value="5" on a holding register that reads 5 is done, not its error. */
	@Test
	void initCheckAcceptsTheValueTheRegisterHolds() throws Exception {
		SimpleProcessImage image = new SimpleProcessImage();
		image.addRegister(new SimpleRegister(5));
		ModbusCoupler.getReference().setProcessImage(image);
		String xml = "<modbus-dev id='d'><holdings id='h'><reg id='r' addr='0' type='uint16'/></holdings>"
				+ "<init><check id='c' reg='r' value='5' error='differs'/></init></modbus-dev>";
		ModbusDef md = ModbusXmlParser.parseModbusDef(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		md.link();
		ReadMultipleRegistersRequest read = new ReadMultipleRegistersRequest(0, 1);
		((Reg) md.getNode("r")).processReadResponse(read, read.createResponse());
		List<Object> got = new ArrayList<>();
		md.getModbusOpByName("init").execute(null, new ModbusOpAsyncResult() {
			public void onModbusOpDone(Object result) { got.add(result); }
			public void onModbusOpError(String error) { got.add(error); }
		});
		// The callback must receive the value 5 through onModbusOpDone, not the error text.
		assertEquals(List.of(5), got);
	}

	@Test
	void wordOrderAndUnknownTypes() {
		Register[] be = ModbusUtils.toRegisters(0x00010002L, "int32");
		Register[] le = ModbusUtils.toRegisters(0x00010002L, "int32le");
		// 0x00010002 splits into registers 1 and 2 in big-endian word order; the le form reverses
		// them.
		assertArrayEquals(new int[] { 1, 2 }, new int[] { be[0].getValue(), be[1].getValue() });
		assertArrayEquals(new int[] { 2, 1 }, new int[] { le[0].getValue(), le[1].getValue() });
		// For an unknown type, toRegisters throws ClassCastException on the Integer, toValue
		// returns null and getSizeByType returns -1.
		assertThrows(ClassCastException.class, () -> ModbusUtils.toRegisters(1, "int24"));
		assertNull(ModbusUtils.toValue("int24", be, 0));
		assertEquals(-1, ModbusUtils.getSizeByType("int24"));
	}
}
