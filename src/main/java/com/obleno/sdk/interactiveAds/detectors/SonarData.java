/*
 * Encodes the SON messages in protocol-buffer wire format by hand. Builders record values in a
 * message's numbered-field maps, and toByteArray walks those maps to emit tag, length and payload
 * bytes, recursing for nested messages. Singular fields are written in ascending field number,
 * then each repeated field in ascending number with its items in list order. Batch carries
 * accelerometer readings; SonarReport nests SensorReport and BluetoothDeviceReport items as fields
 * 40 and 41.
 */
package com.obleno.sdk.interactiveAds.detectors;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SON messages in protocol-buffer wire format: sensor reading batches streamed to the shake
 * service, and the device report sent when a stream opens. Each setter writes one numbered field;
 * repeated fields (readings, sensors, Bluetooth devices) are written in order.
 */
public final class SonarData {

	private SonarData() {
	}

	/** A message: numbered fields, each a String, Boolean, Integer, Long, Float or nested message */
	abstract static class Message {
		/**
		 * One value per field number, and setting a number again replaces it; TreeMap keeps
		 * numbers sorted, so equal values always give equal bytes.
		 */
		final Map<Integer, Object> fields = new TreeMap<Integer, Object>();
		/**
		 * Items of repeated fields by field number, each list in the order add placed them.
		 */
		final Map<Integer, List<Message>> repeated = new TreeMap<Integer, List<Message>>();

		public byte[] toByteArray() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(out);
			return out.toByteArray();
		}

		void write(ByteArrayOutputStream out) {
			// All singular fields come before any repeated one regardless of number, which
			// protobuf parsers accept since fields may appear in any order.
			for (Map.Entry<Integer, Object> e : fields.entrySet()) writeField(out, e.getKey(), e.getValue());
			for (Map.Entry<Integer, List<Message>> e : repeated.entrySet()) {
				for (Message m : e.getValue()) writeField(out, e.getKey(), m);
			}
		}

		private static void writeField(ByteArrayOutputStream out, int number, Object value) {
			// Wire type 2: tag, byte length, then the bytes. E.g. field 40 has tag (40 << 3) | 2 =
			// 322, written as the varint bytes 0xC2 0x02.
			if (value instanceof String || value instanceof Message) {
				byte[] bytes = value instanceof String ? ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8) : ((Message) value).toByteArray();
				varint(out, (number << 3) | 2);
				varint(out, bytes.length);
				out.write(bytes, 0, bytes.length);
			} else if (value instanceof Float) {
				// Wire type 5: the four bytes of the float's bits, lowest first;
				// ByteArrayOutputStream.write keeps only the low 8 bits of each shifted int.
				varint(out, (number << 3) | 5);
				int bits = Float.floatToIntBits((Float) value);
				for (int i = 0; i < 4; i++) out.write(bits >>> (8 * i));
			} else if (value instanceof Double) {
				// Wire type 1: the eight bytes of the double's bits, little-endian.
				varint(out, (number << 3) | 1);
				long bits = Double.doubleToLongBits((Double) value);
				for (int i = 0; i < 8; i++) out.write((int) (bits >>> (8 * i)));
			} else {
				// Wire type 0 for Boolean (1 or 0), Integer and Long; a negative int is
				// sign-extended to long, so it takes ten varint bytes as in protobuf int32.
				long v = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
				varint(out, number << 3);
				varint(out, v);
			}
		}

		private static void varint(ByteArrayOutputStream out, long v) {
			// Seven bits per byte, low group first, with the high bit set while more follow. E.g.
			// 300 gives 0xAC (44 | 0x80), then 0x02. The unsigned shift makes a negative value end
			// after ten bytes.
			while ((v & ~0x7FL) != 0) {
				out.write((int) ((v & 0x7F) | 0x80));
				v >>>= 7;
			}
			out.write((int) v);
		}
	}

	/** Builds a message; a null value leaves its field unset */
	abstract static class MessageBuilder<B, M extends Message> {
		/**
		 * Created along with the builder, through the subclass's create.
		 */
		M message = create();

		abstract M create();

		@SuppressWarnings("unchecked")
		B set(int number, Object value) {
			// Only non-null values are stored; the typed setters take primitives, so only the
			// String setters can pass null.
			if (value != null) message.fields.put(number, value);
			// The unchecked cast lets chained setters return the concrete builder type.
			return (B) this;
		}

		void add(int number, int index, Message value) {
			List<Message> list = message.repeated.get(number);
			if (list == null) {
				list = new ArrayList<Message>();
				message.repeated.put(number, list);
			}
			// The index is clamped to the list size, so Integer.MAX_VALUE appends; a negative
			// index makes ArrayList.add throw IndexOutOfBoundsException.
			list.add(Math.min(index, list.size()), value);
		}

		public M build() {
			// Returns the builder's live message, so setters called afterwards still change the
			// built object until clear swaps in a fresh one.
			return message;
		}

		public void clear() {
			message = create();
		}
	}

	/** Sensor readings collected since the last upload */
	public static final class Batch extends Message {

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder extends MessageBuilder<Builder, Batch> {
			Batch create() {
				return new Batch();
			}

			public Builder addReading(Reading reading) {
				// Readings always append in call order as field 1.
				add(1, Integer.MAX_VALUE, reading);
				return this;
			}

			@Override
			public Batch build() {
				// Hands out the current message and continues on a fresh one that holds copies of
				// the same reading lists. The built batch no longer changes, but the builder still
				// holds its readings, so only clear empties it.
				Batch batch = message;
				message = create();
				message.repeated.putAll(batch.repeated);
				for (Map.Entry<Integer, List<Message>> e : message.repeated.entrySet()) e.setValue(new ArrayList<Message>(e.getValue()));
				return batch;
			}
		}

		/** One accelerometer reading */
		public static final class Reading extends Message {

			public static Builder newBuilder() {
				return new Builder();
			}

			public static final class Builder extends MessageBuilder<Builder, Reading> {
				Reading create() {
					return new Reading();
				}

				public Builder setX(float v) { return set(1, v); }
				public Builder setY(float v) { return set(2, v); }
				public Builder setZ(float v) { return set(3, v); }
				public Builder setAccuracy(int v) { return set(4, v); }
				public Builder setTimestamp(long v) { return set(5, v); }
				public Builder setBackground(boolean v) { return set(6, v); }
			}
		}
	}

	/** The device report: device, app, carrier, battery, sensors and paired Bluetooth devices */
	public static final class SonarReport extends Message {

		public static SonarReportBuilder newBuilder() {
			return new SonarReportBuilder();
		}

		public static final class SonarReportBuilder extends MessageBuilder<SonarReportBuilder, SonarReport> {
			SonarReport create() {
				return new SonarReport();
			}

			public SonarReportBuilder setReportVersion(int v) { return set(1, v); }
			public SonarReportBuilder setListenerId(String v) { return set(2, v); }
			public SonarReportBuilder setIdfaEnabled(boolean v) { return set(3, v); }
			public SonarReportBuilder setSdkVersion(String v) { return set(4, v); }
			public SonarReportBuilder setDevice(String v) { return set(5, v); }
			public SonarReportBuilder setGmt(String v) { return set(6, v); }
			public SonarReportBuilder setWifi(String v) { return set(7, v); }
			public SonarReportBuilder setInteractionMethod(String v) { return set(8, v); }
			public SonarReportBuilder setBoard(String v) { return set(9, v); }
			public SonarReportBuilder setBrand(String v) { return set(10, v); }
			public SonarReportBuilder setManufacturer(String v) { return set(11, v); }
			public SonarReportBuilder setModel(String v) { return set(12, v); }
			public SonarReportBuilder setProduct(String v) { return set(13, v); }
			public SonarReportBuilder setOsVersion(String v) { return set(14, v); }
			public SonarReportBuilder setDst(int v) { return set(15, v); }
			public SonarReportBuilder setLang(String v) { return set(16, v); }
			public SonarReportBuilder setCarrierName(String v) { return set(17, v); }
			public SonarReportBuilder setCarrierCountry(String v) { return set(18, v); }
			public SonarReportBuilder setBrightness(int v) { return set(19, v); }
			public SonarReportBuilder setPackageName(String v) { return set(20, v); }
			public SonarReportBuilder setPackageVersion(int v) { return set(21, v); }
			public SonarReportBuilder setJackPlugged(boolean v) { return set(22, v); }
			public SonarReportBuilder setBatteryLevel(float v) { return set(23, v); }
			public SonarReportBuilder setBatteryStatus(String v) { return set(24, v); }
			public SonarReportBuilder setLocale(String v) { return set(25, v); }
			public SonarReportBuilder setBluetoothState(String v) { return set(26, v); }
			public SonarReportBuilder setBluetoothDeviceName(String v) { return set(27, v); }

			public SonarReportBuilder addSensor(int index, SensorReport.SensorReportBuilder sensor) {
				// Stores the sensor builder's live message, so fields set later on that builder
				// still show in this report.
				add(40, index, sensor.build());
				return this;
			}

			public SonarReportBuilder addBluetoothDevice(int index, BluetoothDeviceReport.BluetoothDeviceReportBuilder device) {
				// Field 41, placed at index with the same clamping as add.
				add(41, index, device.build());
				return this;
			}
		}

		/** One sensor of the device */
		public static final class SensorReport extends Message {

			public static SensorReportBuilder newBuilder() {
				return new SensorReportBuilder();
			}

			public static final class SensorReportBuilder extends MessageBuilder<SensorReportBuilder, SensorReport> {
				SensorReport create() {
					return new SensorReport();
				}

				public SensorReportBuilder setKey(String v) { return set(1, v); }
				public SensorReportBuilder setIsDefault(boolean v) { return set(2, v); }
				public SensorReportBuilder setName(String v) { return set(3, v); }
				public SensorReportBuilder setType(int v) { return set(4, v); }
				public SensorReportBuilder setVendor(String v) { return set(5, v); }
				public SensorReportBuilder setVersion(int v) { return set(6, v); }
				public SensorReportBuilder setPower(float v) { return set(7, v); }
				public SensorReportBuilder setResolution(float v) { return set(8, v); }
				public SensorReportBuilder setMinDelay(int v) { return set(9, v); }
				public SensorReportBuilder setMaximumRange(float v) { return set(10, v); }
				public SensorReportBuilder setFifoMaxEventCount(int v) { return set(11, v); }
				public SensorReportBuilder setFifoReservedEventCount(int v) { return set(12, v); }
				public SensorReportBuilder setMaxDelay(int v) { return set(13, v); }
				public SensorReportBuilder setReportingMode(int v) { return set(14, v); }
			}
		}

		/** One paired Bluetooth device */
		public static final class BluetoothDeviceReport extends Message {

			public static BluetoothDeviceReportBuilder newBuilder() {
				return new BluetoothDeviceReportBuilder();
			}

			public static final class BluetoothDeviceReportBuilder extends MessageBuilder<BluetoothDeviceReportBuilder, BluetoothDeviceReport> {
				BluetoothDeviceReport create() {
					return new BluetoothDeviceReport();
				}

				public BluetoothDeviceReportBuilder setName(String v) { return set(1, v); }
				public BluetoothDeviceReportBuilder setAddress(String v) { return set(2, v); }
			}
		}
	}
}
