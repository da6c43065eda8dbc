package so.kernel.core.persistence;

/**
 * Tag codes lie in 0x20..0x2D; STC_BASE_VERSION3 and STC_STRING_UTF share one value.
 */
class DesktopStreamConstants {

	/* magic number that is written to the stream header */
	public final static short STREAM_MAGIC = (short) 0x959A;
	/* version number that is written to the stream header */
	public final static short STREAM_VERSION = 3;
	/* Stream Base */
	public final static byte STC_BASE = 0x20;

	/** SerializeType */
	/** Binders */
	public final static byte STC_BINDERS = STC_BASE;
	/** Binder */
	public final static byte STC_BINDER = (byte) (STC_BASE + 1);
	/** DesktopObject */
	public final static byte STC_DESKTOPOBJECT = (byte) (STC_BASE + 2);
	/** Null object reference. */
	public final static byte STC_NULL = (byte) (STC_BASE + 3);
	/** Reference to an object already written into the stream */
	public final static byte STC_REFERENCE = (byte) (STC_BASE + 4);
	/** Object */
	public final static byte STC_OBJECT = (byte) (STC_BASE + 5);
	/** String. */
	public final static byte STC_STRING = (byte) (STC_BASE + 6);
	/** Block of optional data. Byte following tag indicates number of bytes in this block data. */
	public final static byte STC_BLOCKDATA = (byte) (STC_BASE + 7);
	/** End of optional block data blocks for an object. */
	public final static byte STC_ENDBLOCKDATA = (byte) (STC_BASE + 8);
	/** Block of optional data. Four byte following tag indicates number of bytes in this block data. */
	public final static byte STC_BLOCKDATALONG = (byte) (STC_BASE + 9);
	/** BeginBlockData */
	public final static byte STC_BEGINBLOCK = (byte) (STC_BASE + 10);
	/** max code. */
	public final static byte STC_MAX = (byte) (STC_BASE + 10);

	/** extract version2 */
	public final static byte STC_BASE_VERSION2 = (byte) (STC_MAX + 1);
	/** Version */
	public final static byte STC_VERSION = STC_BASE_VERSION2;
	/** primitive data. */
	public final static byte STC_PRIMITIVE = (byte) (STC_BASE_VERSION2 + 1);
	/** max code. */
	public final static byte STC_MAX_VERSION2 = (byte) (STC_BASE_VERSION2 + 1);

	/** extract version3 */
	final static byte STC_BASE_VERSION3 = (byte) (STC_MAX_VERSION2 + 1);
	/** Long string written as a sequence of UTF chunks. */
	final static byte STC_STRING_UTF = STC_BASE_VERSION3;
	/** max code. */
	final static byte STC_MAX_VERSION3 = STC_BASE_VERSION3;

	/**
	 * new Object references are assigned a monotonically increasing sequential
	 * integer handle. The first assigned handle starts at this value.
	 */
	public final static int baseWireHandle = 0x780000;

}
