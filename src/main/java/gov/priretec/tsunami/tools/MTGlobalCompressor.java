/*
 * Compresses a netCDF file holding one gridded field (ha, ua or va, read over time, lat and lon)
 * into a new netCDF file. In the new file every grid cell's time series is encoded into one shared
 * byte variable, and start and end grids locate each cell's bytes. An accessor reads the field one
 * time step at a time and rebuilds the data in memory as one series per cell. It passes each cell
 * to an outputter, whose compressor threads encode blocks from a bounded queue while a single
 * writer thread appends them, in row-major order, to a temporary blob file. altCompress and
 * standardCompress close the outputter, which waits for the writer, before reading that blob; they
 * then copy the input's other variables and attributes and write the blob and index grids.
 */
package gov.priretec.tsunami.tools;

import gov.priretec.tsunami.tools.encode.CompressionResult;
import gov.priretec.tsunami.tools.encode.NioSEncode;
import gov.priretec.tsunami.utility.nc.NCUtil;
import gov.priretec.tsunami.utility.thread.NamingThreadFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

public class MTGlobalCompressor {
	protected static Logger log = Logger.getLogger("gov.priretec.tsunami.tools");

	/**
	 * Passing null selects dynamic quantization in the overload below.
	 */
	public static void altCompress(File p, File outdir) throws IOException,
			InterruptedException, InvalidRangeException {
		altCompress(p, outdir, null);
	}

	/**
	 * Runs the whole pipeline for one input file and writes a file of the same name into outdir. A
	 * null quant means dynamic quantization; otherwise quant is a fixed quantization that must be
	 * at least 1.
	 */
	public static void altCompress(File p, File outdir, Integer quant)
			throws IOException, InterruptedException, InvalidRangeException {

		boolean dynamicQ = quant == null;
		// q is -1 in dynamic mode and is written out as the Quantization attribute in that form.
		int q = quant != null ? quant : -1;

		if (!dynamicQ && (q < 1))
			throw new IllegalArgumentException(
					"Quantization must be greater than or equal to  1");

		long start = System.currentTimeMillis();
		File outFile = new File(outdir, p.getName());

		// Compares canonical paths, so a relative or differently spelled path to the input is
		// still rejected; without this check the input would be deleted just below.
		if (outFile.getCanonicalFile().equals(p.getCanonicalFile())) {
			throw new IllegalArgumentException(
					"source file cannot be the same as target file");
		}

		if (outFile.exists()) {
			outFile.delete();
		}

		System.out.println("\n Start Variable Quantization Compression at "
				+ new Date());

		System.out.println("  InFile: " + p);
		System.out.println(" OutFile: " + outFile);

		NetcdfFile inCDF = NetcdfFile.open(p.getAbsolutePath());
		try {

		// Uses the first variable named ha, ua or va; only that one variable is compressed.
		String fieldVarName = extractFieldVarName(inCDF);
		if (fieldVarName == null)
			throw new IllegalStateException("No field Variable found");

		// Building the outputter starts its writer and compressor threads at once, so they are
		// already waiting when the accessor begins feeding cells.
		AltOutputter altOutputter = new AltOutputter(outdir,
				NCUtil.findNcDimension(inCDF, "lon", true).getLength(),
				NCUtil.findNcDimension(inCDF, "lat", true).getLength(),
				dynamicQ, q);
		InMemoryAccessor inMemory = new InMemoryAccessor(inCDF, fieldVarName,
				altOutputter);
		// Blocks until every grid cell has been submitted; the queue holds 1000 blocks, so reading
		// is paced by the compressors.
		inMemory.call();
		// close waits for the writer to finish, so the blob file is complete and its length final
		// before it is measured and read.
		altOutputter.close();
		File blobFile = altOutputter.blobFile;
		// The blob size must fit an int because it becomes a netCDF dimension length and a Java
		// byte array; for example, a length of 3,000,000,000 casts to a negative int and is
		// rejected.
		if (blobFile.length() != (int) blobFile.length()) {
			throw new IllegalStateException("File is longer than 32 bit int");
		}
		NetcdfFileWriteable outCDF = NetcdfFileWriteable.createNew(outFile
				.getAbsolutePath());
		// Time values are read into memory here, before NCUtil.closeUnlimitedDimensions is called
		// on the input, and are written later from this array.
		Array time = NCUtil.findNcVariable(inCDF, "time").read();
		double[] times = (double[]) time.copyTo1DJavaArray();

		NCUtil.closeUnlimitedDimensions(inCDF);

		// The map supplies values for Conventions and Quantization in the copied global
		// attributes.
		NCUtil.copyGlobalAttributes(inCDF, outCDF,
				new LinkedHashMap<String, Object>() {
					private static final long serialVersionUID = 3406927273831646808L;

					{
						// In dynamic mode this gives "CF-1.6,SIFT_Global_2.0_Dynamic".
						put("Conventions", "CF-1.6,SIFT_Global_2.0"
								+ (dynamicQ ? "_Dynamic" : ""));
						put("Quantization", new Integer(q));
					}
				});

		NCUtil.copyDimensions(inCDF, outCDF);

		// One byte per blob byte, so the start and end grids are direct positions into this
		// dimension.
		Dimension[] blobDim = new Dimension[] { outCDF.addDimension("index",
				(int) blobFile.length()) };

		// The order lat then lon matches the [nlat][nlon] layout of outStart and outEnd written
		// later.
		Dimension[] sesDims = new Dimension[] {
				NCUtil.findNcDimension(inCDF, "lat", true),
				NCUtil.findNcDimension(inCDF, "lon", true) };
		Variable variable = outCDF.addVariable("start", DataType.INT, sesDims);
		variable.addAttribute(new Attribute("long_name", "Starting Index"));
		// -1 marks cells with no stored bytes: the outputter pre-fills its grids with -1, and only
		// cells with compressed data are overwritten.
		variable.addAttribute(new Attribute("_FillValue", -1));
		variable.addAttribute(new Attribute("missing_value", -1));

		variable = outCDF.addVariable("end", DataType.INT, sesDims);
		variable.addAttribute(new Attribute("long_name", "Ending Index"));
		variable.addAttribute(new Attribute("_FillValue", -1));
		variable.addAttribute(new Attribute("missing_value", -1));

		// Defines output copies of every variable except the three field variables; the chosen
		// field is redefined below as bytes.
		for (Variable var : inCDF.getVariables()) {
			String vName = var.getFullNameEscaped();
			if (vName.equals("ha") || vName.equals("ua") || vName.equals("va")) {
				continue;
			}

			NCUtil.createOutputVariable(outCDF, var);
		}

		// Replaces the float field with a byte array over the index dimension; the float
		// attributes keep the missing value -1.0e34 of the input.
		variable = outCDF.addVariable(fieldVarName, DataType.BYTE, blobDim);
		if (fieldVarName.equals("ha")) {
			variable.addAttribute(new Attribute("long_name", "Wave Amplitude"));
			variable.addAttribute(new Attribute("standard_name",
					"sea_surface_height_above_geoid"));
			variable.addAttribute(new Attribute("units", "cm"));
			variable.addAttribute(new Attribute("missing_value",
					new Float(-1.0e34f)));
			variable.addAttribute(new Attribute("_FillValue",
					new Float(-1.0e34f)));
		} else if (fieldVarName.equals("ua")) {
			variable.addAttribute(new Attribute("long_name",
					"Velocity Component along Longitude"));
			variable.addAttribute(new Attribute("standard_name",
					"barotropic_eastward_sea_water_velocity"));
			variable.addAttribute(new Attribute("units", "cm/sec"));
			variable.addAttribute(new Attribute("missing_value", new Float(
					-1.0e34f)));
			variable.addAttribute(new Attribute("_FillValue", new Float(
					-1.0e34f)));
		} else if (fieldVarName.equals("va")) {
			variable.addAttribute(new Attribute("long_name",
					"Velocity Component along Latitude"));
			variable.addAttribute(new Attribute("standard_name",
					"barotropic_northward_sea_water_velocity"));
			variable.addAttribute(new Attribute("units", "cm/sec"));
			variable.addAttribute(new Attribute("missing_value", new Float(
					-1.0e34f)));
			variable.addAttribute(new Attribute("_FillValue", new Float(
					-1.0e34f)));
		}

		// Ends define mode: every dimension, variable and attribute must be added before this call
		// and all data must be written after it.
		outCDF.create();

		// The skip list also covers the start, end and start_time names, which this method fills
		// from the outputter instead of the input.
		for (Variable inVar : inCDF.getVariables()) {
			String vName = inVar.getFullNameEscaped();
			if (vName.equals("start") || vName.equals("end")
					|| vName.equals("start_time") || vName.equals("ha")
					|| vName.equals("ua") || vName.equals("va")) {
				continue;
			}

			System.out.print("  writing: " + vName);

			Array vData = null;
			try {
				// time is written from the array read before closeUnlimitedDimensions rather than
				// read again from the input.
				if (vName.equals("time")) {
					outCDF.write(vName, Array.factory(times));
					continue;
				}
				vData = inVar.read();

				outCDF.write(vName, vData);
			} catch (InvalidRangeException e) {
				throw new IOException(e);
			}
		}
		long a = System.currentTimeMillis();
		// This copies all the bytes in
		try (FileInputStream fis = new FileInputStream(blobFile);) {
			byte[] ba = new byte[(int) blobFile.length()];
			fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
					blobFile.length()).get(ba);
			Array bytes = Array.factory(DataType.BYTE, null,
					ByteBuffer.wrap(ba));
			outCDF.write(fieldVarName, bytes);
		}

		long b = System.currentTimeMillis();

		try {
			// The index grids are written last; they were filled by the writer thread, which
			// finished inside altOutputter.close().
			outCDF.write("start", Array.factory(altOutputter.outStart));
			outCDF.write("end", Array.factory(altOutputter.outEnd));
		} catch (InvalidRangeException e) {
			throw new IOException(e);
		} finally {
			// flush and close run even when a write fails, so the output file is always closed.
			outCDF.flush();
			outCDF.close();
		}

		// dataTotal counts floats of 4 bytes each and storedTotal counts bytes, so 25 times their
		// ratio gives the percentage of the original volume; for example, 160 stored bytes for 400
		// floats gives 25 * 160 / 400 = 10%.
		System.out
				.println("\n Data volume: new vs. old: "
						+ (25.0 * altOutputter.storedTotal.get() / altOutputter.dataTotal
								.get()) + "%");

		double dx = (System.currentTimeMillis() - start) / 1000.0;
		System.out.println("\n Finish at " + new Date());
		System.out.println(" time = " + dx + " seconds (" + dx / 60
				+ " minutes)\n");

		// The temporary blob is removed once its bytes are in the output; deleteOnExit in the
		// outputter covers runs that stop before this point.
		blobFile.delete();
		} finally {
			inCDF.close();
		}
	}

	/**
	 * Same pipeline as altCompress, but each cell is encoded by NioSEncode with a float
	 * quantization, and the file is written as the input name plus "_std". It also adds a
	 * start_time grid taken from each encoding's startZeros.
	 */
	public static void standardCompress(File p, File outdir, float quant)
			throws IOException, InterruptedException, InvalidRangeException {

		long start = System.currentTimeMillis();
		File outFile = new File(outdir, p.getName() + "_std");

		// Compares the two File objects as given, not their canonical paths.
		if (outFile.equals(p)) {
			throw new IllegalArgumentException(
					"source file cannot be the same as target file");
		}

		if (outFile.exists()) {
			outFile.delete();
		}

		System.out.println("\n Start Standard Compression at " + new Date());

		System.out.println("  InFile: " + p);
		System.out.println(" OutFile: " + outFile);

		NetcdfFile inCDF = NetcdfFile.open(p.getAbsolutePath());
		try {

		String fieldVarName = extractFieldVarName(inCDF);
		if (fieldVarName == null)
			throw new IllegalStateException("No field Variable found");

		// Building the outputter starts its writer and compressor threads; close below must come
		// after inMemory.call() has submitted every cell.
		StandardOutputter stdOutputter = new StandardOutputter(outdir,
				NCUtil.findNcDimension(inCDF, "lon", true).getLength(),
				NCUtil.findNcDimension(inCDF, "lat", true).getLength(), quant);
		InMemoryAccessor inMemory = new InMemoryAccessor(inCDF, fieldVarName,
				stdOutputter);
		inMemory.call();
		stdOutputter.close();
		File blobFile = stdOutputter.blobFile;
		if (blobFile.length() != (int) blobFile.length()) {
			throw new IllegalStateException("File is longer than 32 bit int");
		}
		NetcdfFileWriteable outCDF = NetcdfFileWriteable.createNew(outFile
				.getAbsolutePath());

		Array time = NCUtil.findNcVariable(inCDF, "time").read();
		double[] times = (double[]) time.copyTo1DJavaArray();

		NCUtil.closeUnlimitedDimensions(inCDF);
		NCUtil.copyGlobalAttributes(inCDF, outCDF,
				new LinkedHashMap<String, Object>() {
					private static final long serialVersionUID = 3406927273831646808L;

					{
						// The Conventions value here is fixed, and Quantization is stored as a
						// Float, unlike the Integer used by altCompress.
						put("Conventions", "CF-1.6,SIFT_Global_2.0_Standard");
						put("Quantization", new Float(quant));
					}
				});

		NCUtil.copyDimensions(inCDF, outCDF);

		Dimension[] blobDim = new Dimension[] { outCDF.addDimension("index",
				(int) blobFile.length()) };

		Dimension[] sesDims = new Dimension[] {
				NCUtil.findNcDimension(inCDF, "lat", true),
				NCUtil.findNcDimension(inCDF, "lon", true) };
		Variable variable = outCDF.addVariable("start", DataType.INT, sesDims);
		variable.addAttribute(new Attribute("long_name", "Starting Index"));
		variable.addAttribute(new Attribute("_FillValue", -1));
		variable.addAttribute(new Attribute("missing_value", -1));

		variable = outCDF.addVariable("end", DataType.INT, sesDims);
		variable.addAttribute(new Attribute("long_name", "Ending Index"));
		variable.addAttribute(new Attribute("_FillValue", -1));
		variable.addAttribute(new Attribute("missing_value", -1));

		// Holds, per cell, the startZeros value that NioSEncode returned for that cell's series.
		variable = outCDF.addVariable("start_time", DataType.INT, sesDims);
		variable.addAttribute(new Attribute("long_name",
				"Time of Starting Index"));
		variable.addAttribute(new Attribute("_FillValue", -1));
		variable.addAttribute(new Attribute("missing_value", -1));

		for (Variable var : inCDF.getVariables()) {
			String vName = var.getFullNameEscaped();
			if (vName.equals("ha") || vName.equals("ua") || vName.equals("va")) {
				continue;
			}

			NCUtil.createOutputVariable(outCDF, var);

		}
		// Unlike altCompress, the byte field gets no attributes here.
		outCDF.addVariable(fieldVarName, DataType.BYTE, blobDim);

		outCDF.create();

		for (Variable inVar : inCDF.getVariables()) {
			String vName = inVar.getFullNameEscaped();
			if (vName.equals("start") || vName.equals("end")
					|| vName.equals("start_time") || vName.equals("ha")
					|| vName.equals("ua") || vName.equals("va")) {
				continue;
			}

			System.out.print("  writing: " + vName);

			Array vData = null;
			try {
				if (vName.equals("time")) {
					outCDF.write(vName, Array.factory(times));
					continue;
				}
				vData = inVar.read();

				outCDF.write(vName, vData);
			} catch (InvalidRangeException e) {
				throw new IOException(e);
			}
		}
		// The blob is mapped and copied exactly as in altCompress.
		long a = System.currentTimeMillis();
		// This copies all the bytes in
		try (FileInputStream fis = new FileInputStream(blobFile);) {
			byte[] ba = new byte[(int) blobFile.length()];
			fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
					blobFile.length()).get(ba);
			Array bytes = Array.factory(DataType.BYTE, null,
					ByteBuffer.wrap(ba));
			outCDF.write(fieldVarName, bytes);
		}

		long b = System.currentTimeMillis();

		try {
			outCDF.write("start", Array.factory(stdOutputter.outStart));
			outCDF.write("end", Array.factory(stdOutputter.outEnd));
			// offset was not pre-filled with -1, so cells with no stored block hold 0 here.
			outCDF.write("start_time", Array.factory(stdOutputter.offset));
		} catch (InvalidRangeException e) {
			throw new IOException(e);
		} finally {
			outCDF.flush();
			outCDF.close();
		}

		System.out
				.println("\n Data volume: new vs. old: "
						+ (25.0 * stdOutputter.storedTotal.get() / stdOutputter.dataTotal
								.get()) + "%");

		double dx = (System.currentTimeMillis() - start) / 1000.0;
		System.out.println("\n Finish at " + new Date());
		System.out.println(" time = " + dx + " seconds (" + dx / 60
				+ " minutes)\n");

		blobFile.delete();
		} finally {
			inCDF.close();
		}

	}

	/**
	 * Returns the name of the first ha, ua or va variable in file order, or null when none is
	 * present.
	 */
	private static String extractFieldVarName(NetcdfFile inCDF) {
		for (Variable var : inCDF.getVariables()) {
			String vName = var.getFullNameEscaped();
			if (vName.equals("ha") || vName.equals("ua") || vName.equals("va")) {
				return vName;
			}
		}

		return null;

	}

	/**
	 * Receives one grid cell's time series; a null array marks a cell with no data, which is still
	 * counted as a block.
	 */
	private interface Outputter {

		void compressAndWrite(int x, int y, float[] data)
				throws InterruptedException;

	}

	/**
	 * Compresses cells on worker threads with NioSEncode and writes them to a temporary blob file
	 * in grid order. blocksRemaining starts at nlat * nlon, so exactly one block per cell must be
	 * submitted: the compressors stop only when it reaches zero, and the writer waits until every
	 * cell has arrived.
	 */
	private static class StandardOutputter implements Closeable, Outputter {

		/**
		 * Indexed [lat][lon]; outStart and outEnd hold inclusive byte positions in the blob, and
		 * offset holds the startZeros of each stored block.
		 */
		private final int[][] outStart, outEnd, offset;
		private final float q;
		/**
		 * Hand-off grid shared by the compressors, which fill cells, and the writer, which
		 * consumes and clears them; the writer also sets each finished row to null to free memory.
		 */
		private CompressionBlock[][] compressionBlocks;
		private ArrayBlockingQueue<CompressionBlock> compressionQueue = new ArrayBlockingQueue<CompressionBlock>(
				1000);
		/**
		 * Starts at zero and gains one permit per finished block; the writer only uses it to wait
		 * and always re-checks its cell, so permits need not match cells one to one.
		 */
		private Semaphore writeAvailable = new Semaphore(0);
		private final AtomicInteger blocksRemaining;
		private final AtomicLong dataTotal = new AtomicLong(0);
		private final AtomicInteger storedTotal = new AtomicInteger(0);
		private final ExecutorService exec = Executors
				.newCachedThreadPool(new NamingThreadFactory(true));
		private Future<Void> writerFuture;
		private Collection<Future<Void>> compressorFutures = new ArrayList<>();
		private final File blobFile;

		private StandardOutputter(File path, int nlon, int nlat, float q) {
			this.blocksRemaining = new AtomicInteger(nlat * nlon);
			outStart = new int[nlat][nlon];
			outEnd = new int[nlat][nlon];
			offset = new int[nlat][nlon];
			for (int i = 0; i < outStart.length; i++) {
				Arrays.fill(outStart[i], -1);
			}
			for (int i = 0; i < outEnd.length; i++) {
				Arrays.fill(outEnd[i], -1);
			}
			this.q = q;

			// Picks a random name in the output directory that does not yet exist.
			File t = new File(path, UUID.randomUUID().toString());
			for (; t.exists(); t = new File(path, UUID.randomUUID().toString())) {
			}
			blobFile = t;
			blobFile.deleteOnExit();

			compressionBlocks = new CompressionBlock[nlat][nlon];
			writerFuture = exec.submit(new Writer());
			// Uses one compressor per available processor less one, but at least one, leaving a
			// processor for the writer.
			for (int i = 0; i < Math.max(1, Runtime.getRuntime().availableProcessors() - 1); i++) {
				compressorFutures.add(exec.submit(new Compressor()));
			}
		}

		/**
		 * Walks the grid row by row and, for each cell, waits in one-second steps until a
		 * compressor has stored it. Cells are therefore appended in row-major order whatever order
		 * the compressors finish in.
		 */
		private class Writer implements Callable<Void> {

			@Override
			public Void call() throws IOException {

				try (RandomAccessFile raf = new RandomAccessFile(blobFile, "rw")) {

					for (int j = 0; j < compressionBlocks.length; j++) {
						CompressionBlock[] cblat = compressionBlocks[j];
						for (int i = 0; i < cblat.length; i++) {
							while (cblat[i] == null) {
								try {
									writeAvailable.tryAcquire(1,
											TimeUnit.SECONDS);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// A cell whose encoding returned null, or whose data was null, writes
							// nothing and keeps -1 in outStart and outEnd.
							if (cblat[i].compressed != null) {
								// Example: with a 120-byte block first, start is 0 and end 119,
								// and the next block starts at 120.
								outStart[j][i] = (int) raf.getFilePointer();
								raf.write(cblat[i].compressed);
								outEnd[j][i] = ((int) raf.getFilePointer()) - 1;
								storedTotal.addAndGet(cblat[i].compressed.length);
								offset[j][i] = cblat[i].offset;
							}

							cblat[i] = null;
						}
						compressionBlocks[j] = null;
					}
				}

				return null;
			}

		}

		/**
		 * Takes blocks from the queue, waiting up to one second each time so it can re-check the
		 * exit condition. The counter drops when a block is taken rather than when it is done, so
		 * threads may exit while others still encode; close waits on all of them.
		 */
		private class Compressor implements Callable<Void> {

			@Override
			public Void call() {

				while (blocksRemaining.get() > 0) {

					try {
						CompressionBlock cb = compressionQueue.poll(1,
								TimeUnit.SECONDS);
						if (cb != null) {
							blocksRemaining.decrementAndGet();
							if (cb.data != null) {
								// A null result leaves compressed null, so the writer stores
								// nothing for that cell.
								CompressionResult cr = NioSEncode.encode(
										cb.data, q);
								if (cr != null) {
									cb.compressed = cr.data;
									cb.offset = cr.startZeros;
								}
								// Counts input floats, not bytes; the summary line turns this into
								// a percentage.
								dataTotal.addAndGet(cb.data.length);
							}
							// The block goes back to the cell its packed index names; publishing
							// it to the grid comes before the release so the writer finds it when
							// it wakes.
							compressionBlocks[IX.y(cb.index)][IX.x(cb.index)] = cb;
							writeAvailable.release();
						}
					} catch (InterruptedException e) {
					}
				}

				return null;
			}

		}

		@Override
		public void compressAndWrite(int i, int j, float[] data)
				throws InterruptedException {
			// Blocks when 1000 blocks are already waiting, which limits how far reading can run
			// ahead of compression.
			compressionQueue.put(new CompressionBlock(IX.index(i, j), data));
		}

		@Override
		public void close() {
			try {
				writerFuture.get();
			} catch (InterruptedException | ExecutionException e1) {
				e1.printStackTrace();
				exec.shutdown();
				throw new IllegalStateException("blob file was not written", e1);
			}
			for (Future<Void> f : compressorFutures) {
				try {
					f.get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			}
			exec.shutdown();

		}

	}

	/**
	 * Same queue, writer and compressor design as StandardOutputter, but cells are encoded with
	 * AltCompression, either dynamically or with a fixed integer quantization, and no start-zero
	 * offsets are kept.
	 */
	private static class AltOutputter implements Closeable, Outputter {

		private final int[][] outStart, outEnd;
		private final boolean dynamicQ;
		private final int q;
		private CompressionBlock[][] compressionBlocks;
		private ArrayBlockingQueue<CompressionBlock> compressionQueue = new ArrayBlockingQueue<CompressionBlock>(
				1000);
		private Semaphore writeAvailable = new Semaphore(0);
		private final AtomicInteger blocksRemaining;
		private final AtomicLong dataTotal = new AtomicLong(0);
		private final AtomicInteger storedTotal = new AtomicInteger(0);
		private final ExecutorService exec = Executors
				.newCachedThreadPool(new NamingThreadFactory(true));
		private Future<Void> writerFuture;
		private Collection<Future<Void>> compressorFutures = new ArrayList<>();
		private final File blobFile;

		private AltOutputter(File path, int nlon, int nlat, boolean dynamicQ,
				int q) {
			// One block is expected per cell, including empty ones, for the compressors to stop
			// and the writer to finish.
			this.blocksRemaining = new AtomicInteger(nlat * nlon);
			outStart = new int[nlat][nlon];
			outEnd = new int[nlat][nlon];
			for (int i = 0; i < outStart.length; i++) {
				Arrays.fill(outStart[i], -1);
			}
			for (int i = 0; i < outEnd.length; i++) {
				Arrays.fill(outEnd[i], -1);
			}
			this.dynamicQ = dynamicQ;
			this.q = q;

			File t = new File(path, UUID.randomUUID().toString());
			for (; t.exists(); t = new File(path, UUID.randomUUID().toString())) {
			}
			blobFile = t;
			blobFile.deleteOnExit();

			compressionBlocks = new CompressionBlock[nlat][nlon];
			writerFuture = exec.submit(new Writer());
			// Uses one compressor per available processor less one, with a minimum of one.
			for (int i = 0; i < Math.max(1, Runtime.getRuntime().availableProcessors() - 1); i++) {
				compressorFutures.add(exec.submit(new Compressor()));
			}
		}

		private class Writer implements Callable<Void> {

			@Override
			public Void call() throws IOException {

				try (RandomAccessFile raf = new RandomAccessFile(blobFile, "rw")) {

					// Consumes cells in row-major order, waiting in one-second steps for each one
					// to be filled.
					for (int j = 0; j < compressionBlocks.length; j++) {
						CompressionBlock[] cblat = compressionBlocks[j];
						for (int i = 0; i < cblat.length; i++) {
							while (cblat[i] == null) {
								try {
									writeAvailable.tryAcquire(1,
											TimeUnit.SECONDS);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							if (cblat[i].compressed != null) {
								// Records the inclusive byte range of this cell; for example, a
								// first block of 50 bytes gives start 0 and end 49.
								outStart[j][i] = (int) raf.getFilePointer();
								raf.write(cblat[i].compressed);
								outEnd[j][i] = ((int) raf.getFilePointer()) - 1;
								storedTotal.addAndGet(cblat[i].compressed.length);
							}

							cblat[i] = null;
						}
						compressionBlocks[j] = null;
					}
				}

				return null;
			}

		}

		private class Compressor implements Callable<Void> {

			@Override
			public Void call() {

				// The counter is decremented when a block is taken, so each thread exits once
				// every cell has been taken.
				while (blocksRemaining.get() > 0) {

					try {
						CompressionBlock cb = compressionQueue.poll(1,
								TimeUnit.SECONDS);
						if (cb != null) {
							blocksRemaining.decrementAndGet();
							if (cb.data != null) {
								// In dynamic mode q is ignored and the encoder is given only the
								// data.
								cb.compressed = dynamicQ ? AltCompression.encodeDynamic(cb.data)
										: AltCompression
												.encode(cb.data, q);
								dataTotal.addAndGet(cb.data.length);
							}
							compressionBlocks[IX.y(cb.index)][IX.x(cb.index)] = cb;
							writeAvailable.release();
						}
					} catch (InterruptedException e) {
					}
				}

				return null;
			}

		}

		@Override
		public void compressAndWrite(int i, int j, float[] data)
				throws InterruptedException {
			compressionQueue.put(new CompressionBlock(IX.index(i, j), data));
		}

		@Override
		public void close() {
			try {
				writerFuture.get();
			} catch (InterruptedException | ExecutionException e1) {
				e1.printStackTrace();
				exec.shutdown();
				throw new IllegalStateException("blob file was not written", e1);
			}
			for (Future<Void> f : compressorFutures) {
				try {
					f.get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			}
			exec.shutdown();
		}

	}

	/**
	 * Variant of InMemoryAccessor in which the main thread only reads time steps and queues them.
	 * Seven Swapper threads copy each step into the per-cell series. call waits for all swappers
	 * before compressing, so every series is complete before any cell is submitted.
	 */
	public static class MTInMemoryAccessor implements Callable<Void>, Closeable {

		/**
		 * Values at or below fill are treated as missing; the default is replaced by the
		 * variable's missing_value attribute when it has one.
		 */
		private float fill = -1.0e34f;
		/**
		 * The smallest float above fill, so that "less than eps" means "at or below fill"; with
		 * fill -1.0e34 a value of -1.0e34 is below eps while 0.5 is not.
		 */
		private float eps = Math.nextUp(fill);

		private int nlat, nlon, ntime;
		private float[][] max;
		private Variable fieldVar;
		private AltOutputter altOutputter;
		private final boolean uorv;
		/**
		 * Counts time steps not yet taken by a swapper; the swappers stop when it reaches zero.
		 */
		private final AtomicInteger timeRemaining;
		private final ExecutorService exec = Executors
				.newCachedThreadPool(new NamingThreadFactory(true));
		private final ArrayBlockingQueue<IndexedSlice> sliceQueue = new ArrayBlockingQueue<>(
				100);
		private Collection<Future<Void>> swapperFutures = new ArrayList<>();

		MTInMemoryAccessor(NetcdfFile inCDF, String fieldVarName,
				AltOutputter altOutputter) throws IOException {

			this.fieldVar = inCDF.findVariable(fieldVarName);

			uorv = !"ha".equals(fieldVarName);

			nlat = NCUtil.findNcDimension(inCDF, "lat", true).getLength();
			nlon = NCUtil.findNcDimension(inCDF, "lon", true).getLength();
			ntime = NCUtil.findNcDimension(inCDF, "time", true).getLength();

			timeRemaining = new AtomicInteger(ntime);

			System.out.println("nlat = " + nlat + ", nlon = " + nlon
					+ ", ntime = " + ntime);

			int[] origin = { 0, 0, 0 };
			int[] shape = { 1, nlat, nlon };

			// The first time step (origin 0) is read as a lat-by-lon grid; a cell equal to fill
			// there is treated as having no data at all.
			Variable mv = inCDF.findVariable(fieldVarName);
			try {
				max = (float[][]) mv.read(origin, shape).reduce()
						.copyToNDJavaArray();
			} catch (InvalidRangeException ire) {
				throw new IOException(ire);
			}

			Attribute att = mv.findAttribute("missing_value");
			if (att != null) {
				fill = att.getNumericValue().floatValue();
				eps = Math.nextUp(fill);
			}

			if (max == null)
				throw new IllegalStateException("failed to find max Variable");

			this.altOutputter = altOutputter;

			// Swappers start in the constructor and wait on the queue until call begins putting
			// slices.
			for (int i = 0; i < 7; i++) {
				swapperFutures.add(exec.submit(new Swapper()));
			}

		}

		/**
		 * One time step tagged with its index ix, plus the shared per-cell target arrays it is
		 * copied into.
		 */
		private static class IndexedSlice {
			public final int ix;
			public final float[][][] slice;
			public final float[][][] target;

			public IndexedSlice(int ix, float[][][] data, float[][][] t) {
				this.ix = ix;
				this.slice = data;
				this.target = t;
			}

		}

		/**
		 * Copies a slice into column ix of every allocated series. Each slice has a distinct ix,
		 * so concurrent swappers write to different elements of the same arrays.
		 */
		private class Swapper implements Callable<Void> {

			@Override
			public Void call() {

				while (timeRemaining.get() > 0) {
					try {
						IndexedSlice is = sliceQueue.poll(1, TimeUnit.SECONDS);
						if (is != null) {
							timeRemaining.decrementAndGet();
							for (int j = 0; j < nlat; j++) {

								float[] chunk = is.slice[0][j];

								final float[][] ej = is.target[j];

								for (int i = 0; i < nlon; i++) {
									// Cells left unallocated because they were fill in the first
									// time step are skipped.
									if (ej[i] != null) {
										ej[i][is.ix] = chunk[i];
									}
								}
							}
						}
					} catch (InterruptedException e) {
						// go around again
					}
				}

				return null;
			}

		}

		@Override
		public Void call() throws InterruptedException, IOException {

			int[] readOrigin = new int[3];
			int[] readShape = new int[] { 1, nlat, nlon };

			int total = 0;
			int partial = 0;
			long start = System.currentTimeMillis();
			long last = start;
			long now = last;
			long delta = 0;

			// Indexed [lat][lon][time]; only cells that were not fill in the first time step get a
			// series, of length ntime.
			float enchilada[][][] = new float[nlat][nlon][];
			float slice[][][] = null;

			System.out.print("begin allocation ");
			for (int j = 0; j < nlat; j++) {
				for (int i = 0; i < nlon; i++) {
					if (max[j][i] != fill) {
						enchilada[j][i] = new float[ntime];
					}
				}
			}
			now = System.currentTimeMillis();
			System.out.print("done " + (now - start) + " ms\nbegin read");
			start = System.currentTimeMillis();
			for (int k = 0; k < ntime; k++) {
				readOrigin[0] = k;
				try {
					slice = (float[][][]) fieldVar
							.read(readOrigin, readShape).copyToNDJavaArray();
					if ((k % 100) == 0) {
						System.out.println(k + "/" + ntime);
					}
					// Blocks while 100 slices are waiting, which bounds the memory held in read
					// but not yet copied slices.
					sliceQueue.put(new IndexedSlice(k, slice, enchilada));
				} catch (InvalidRangeException e) {
					throw new IOException(e);
				}
			}
			now = System.currentTimeMillis();
			System.out.println(" done " + (now - start)
					+ " ms\nwait for swap");
			start = System.currentTimeMillis();
			// All swappers must finish before compression starts, or a series could be sent with
			// time steps still missing.
			for (Future<Void> f : swapperFutures) {
				try {
					f.get();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			exec.shutdown();
			now = System.currentTimeMillis();
			System.out.print("done " + (now - start)
					+ "ms\nbegin compression");
			start = System.currentTimeMillis();
			for (int j = 0; j < nlat; j++) {
				now = System.currentTimeMillis();
				delta = now - last;
				last = now;
				partial = 0;

				for (int i = 0; i < nlon; i++) {

					// Fill cells are still submitted, with null data, because the outputter
					// expects one block per grid cell.
					if (max[j][i] == fill) {
						altOutputter.compressAndWrite(i, j, null);
					} else {
						total++;
						partial++;
						altOutputter.compressAndWrite(i, j,
								MTGlobalCompressor.inplaceLessThanEPSToNaN(
										enchilada[j][i], eps));
					}

					// Dropping the reference lets each series be collected once its block has been
					// encoded.
					enchilada[j][i] = null;

				}
			}
			now = System.currentTimeMillis();
			System.out.println("done " + (now - start));

			return null;

		}

		@Override
		public void close() {

		}

	}

	/**
	 * Loads the whole field into memory as one time series per grid cell, then submits every cell
	 * to the outputter once in row-major order. Reading is a transpose: each time step k is read
	 * as a lat-by-lon slice, and each value goes into element k of its cell's series.
	 */
	public static class InMemoryAccessor implements Callable<Void> {

		/**
		 * Replaced by the missing_value attribute when the variable has one; eps is then
		 * recomputed as the next float above it.
		 */
		private float fill = -1.0e34f;
		private float eps = Math.nextUp(fill);

		private int nlat, nlon, ntime;
		private float[][] max;
		private Variable fieldVar;
		private Outputter outputter;
		private final boolean uorv;

		InMemoryAccessor(NetcdfFile inCDF, String fieldVarName,
				Outputter outputter) throws IOException {
			fieldVar = inCDF.findVariable(fieldVarName);

			uorv = !"ha".equals(fieldVarName);

			nlat = NCUtil.findNcDimension(inCDF, "lat", true).getLength();
			nlon = NCUtil.findNcDimension(inCDF, "lon", true).getLength();
			ntime = NCUtil.findNcDimension(inCDF, "time", true).getLength();

			System.out.println("nlat = " + nlat + ", nlon = " + nlon
					+ ", ntime = " + ntime);

			int[] origin = { 0, 0, 0 };
			int[] shape = { 1, nlat, nlon };

			// Reads the first time step as the mask of cells to keep: a cell whose value there
			// equals fill gets no series and is later sent with null data.
			Variable mv = inCDF.findVariable(fieldVarName);
			try {
				max = (float[][]) mv.read(origin, shape).reduce()
						.copyToNDJavaArray();
			} catch (InvalidRangeException ire) {
				throw new IOException(ire);
			}

			Attribute att = mv.findAttribute("missing_value");
			if (att != null) {
				fill = att.getNumericValue().floatValue();
				eps = Math.nextUp(fill);
			}

			if (max == null)
				throw new IllegalStateException("failed to find max Variable");

			this.outputter = outputter;

		}

		@Override
		public Void call() throws InterruptedException, IOException {

			int[] readOrigin = new int[3];
			int[] readShape = new int[] { 1, nlat, nlon };

			int total = 0;
			int partial = 0;
			long start = System.currentTimeMillis();
			long last = start;
			long now = last;
			long delta = 0;

			// Indexed [lat][lon][time], one float array of length ntime per kept cell, so memory
			// grows with kept cells times ntime.
			float enchilada[][][] = new float[nlat][nlon][];
			float slice[][][] = null;
			float chunk[] = null;
			float[][] ej = null;

			System.out.print("begin allocation...");
			for (int j = 0; j < nlat; j++) {
				for (int i = 0; i < nlon; i++) {
					if (max[j][i] != fill) {
						enchilada[j][i] = new float[ntime];
					}
				}
			}
			now = System.currentTimeMillis();
			System.out.print("done " + (now - start) + "ms\nbegin read");
			start = System.currentTimeMillis();
			// Reads one time step per call; each slice has shape [1][nlat][nlon], so slice[0][j]
			// is row j.
			for (int k = 0; k < ntime; k++) {
				readOrigin[0] = k;
				try {
					slice = (float[][][]) fieldVar
							.read(readOrigin, readShape).copyToNDJavaArray();
					if ((k % 500) == 0) {
						System.out.print(" " + k + "/" + ntime);
					}
					for (int j = 0; j < nlat; j++) {

						chunk = slice[0][j];

						ej = enchilada[j];

						for (int i = 0; i < nlon; i++) {
							if (ej[i] != null) {
								ej[i][k] = chunk[i];
							}
						}
					}
				} catch (InvalidRangeException e) {
					throw new IOException(e);
				}
			}
			now = System.currentTimeMillis();
			System.out.println("done " + (now - start)
					+ " ms\nbegin compression");
			start = System.currentTimeMillis();
			for (int j = 0; j < nlat; j++) {
				now = System.currentTimeMillis();
				delta = now - last;
				last = now;
				partial = 0;

				for (int i = 0; i < nlon; i++) {

					// Every cell is submitted, empty ones with null data, so the outputter
					// receives exactly nlat * nlon blocks and its threads can finish.
					if (max[j][i] == fill) {
						outputter.compressAndWrite(i, j, null);
					} else {
						total++;
						partial++;
						// Values at or below the fill value become NaN in place; a series with no
						// other value is sent as null and therefore stores no bytes.
						outputter
								.compressAndWrite(i, j, MTGlobalCompressor
										.inplaceLessThanEPSToNaN(
												enchilada[j][i], eps));
					}

					// Releasing each series after submission lets memory fall as compression
					// proceeds.
					enchilada[j][i] = null;

				}
			}
			now = System.currentTimeMillis();
			System.out.println("done " + (now - start));

			return null;
		}

	}

	/**
	 * Changes the array in place and returns it, or returns null when every element was replaced.
	 * For example, with eps just above -1.0e34, {-1.0e34, 2.5} becomes {NaN, 2.5} and is returned,
	 * while {-1.0e34, -1.0e34} returns null.
	 */
	private static float[] inplaceLessThanEPSToNaN(final float[] data,
			final float eps) {
		boolean notNan = false;

		for (int i = 0; i < data.length; i++) {
			// A NaN already in the data fails this comparison, so it takes the else branch and
			// counts as a kept value.
			if (data[i] < eps) {
				data[i] = Float.NaN;
			} else {
				notNan = true;
			}
		}

		return notNan ? data : null;
	}

	/**
	 * One grid cell in flight: the packed cell index, its input series or null, the bytes set by a
	 * compressor, and, for standard compression, the leading-zero count. Ordering, equality and
	 * hash depend only on index.
	 */
	private static final class CompressionBlock implements
			Comparable<CompressionBlock> {
		public final int index;
		public float[] data;
		public byte[] compressed;
		/**
		 * Stays -1 unless NioSEncode returns a result for this block.
		 */
		public int offset = -1;

		public CompressionBlock(int index, float[] data) {
			this.index = index;
			this.data = data;
		}

		public int compareTo(CompressionBlock o) {
			return this.index - o.index;
		}

		public int hashCode() {
			return index;
		}

		public boolean equals(Object o) {
			return (o instanceof CompressionBlock)
					&& this.index == ((CompressionBlock) o).index;
		}

	}

	/**
	 * Packs a cell's x (longitude) into the low 16 bits and y (latitude) into the high 16 bits of
	 * one int. For example, index(3, 2) = (2 << 16) | 3 = 131075, and y gives 2 and x gives 3.
	 * Coordinates above 65535 are masked, so each grid dimension must fit in 16 bits.
	 */
	private abstract static class IX {
		public static final int MAXIMUM_INDEX = (int) ((1 << 16) - 1);

		public static int y(int i) {
			return (i >> 16) & MAXIMUM_INDEX;
		}

		public static int x(int i) {
			return i & MAXIMUM_INDEX;
		}

		public static int index(int x, int y) {
			return ((y & MAXIMUM_INDEX) << 16) | (x & MAXIMUM_INDEX);
		}
	}

	private static void usage() {
		System.err.println("Usage: ");
		System.err.println("compdb [-s] [-q <decimal places for variable compression, quantization for standard> ] out_dir inFile1 inFile2 infile3 ...");
		System.err
				.println("Defaults to dynamic compression.  Use the -s switch for standard compression.");
	}

	/**
	 * Arguments are read in a fixed order: an optional -s, then an optional -q with its value,
	 * then the output directory, then one or more input files. Each input file is compressed in
	 * turn into the output directory.
	 */
	public static void main(String[] args) throws InterruptedException,
			InvalidRangeException {
		if (args.length < 2) {
			usage();
			return;
		}

		int offset = 0;

		Integer q = null;
		// Default quantization for standard mode; in variable mode q stays null unless -q is
		// given, which selects dynamic quantization.
		Float quant = new Float(.001f);
		boolean standard = false;

		// ignore SLF4J messages on stderr
		PrintStream filterOut = new PrintStream(System.err) {
			public void println(String l) {
				if (!l.startsWith("SLF4J"))
					super.println(l);
			}
		};
		System.setErr(filterOut);

		// -s is recognised only as the first argument, and -q only right after it or first.
		if ("-s".equals(args[offset])) {
			standard = true;
			offset++;
		}

		if ("-q".equals(args[offset])) {
			offset++;
			try {
				// The -q value is read as a float for standard mode and as an integer otherwise; a
				// value that does not parse prints the matching hint and usage, then exits.
				if (standard) {
					quant = Float.valueOf(args[offset]);
				} else {
					q = Integer.valueOf(args[offset]);
				}
				offset++;
			} catch (NumberFormatException fne) {
				if (standard) {
					System.err
							.println("-q must have an decimal fraction (eg .001) ");
				} else {
					System.err
							.println("-q must have an integer equal to or greater than 3 and less than or equal to 10");
				}
				usage();
				return;
			}
		}

		File outdir = new File(args[offset]);
		// A missing output directory is created; the isDirectory check below rejects an existing
		// path that is a plain file.
		if (!outdir.exists() && !outdir.mkdirs()) {
			System.err.println(outdir + " is not a directory");
			usage();
			return;
		}

		if (!outdir.isDirectory()) {
			System.err.println(outdir + " is not a directory");
			usage();
			return;
		}
		offset++;

		if (offset >= args.length) {
			System.err.println("missing file to compress");
			usage();
			return;
		}

		// The try encloses the whole loop, so an IOException on one file stops the remaining files
		// after printing its stack trace.
		try {
			for (int i = offset; i < args.length; i++) {

				if (standard) {
					standardCompress(new File(args[i]), outdir, quant);
				} else {
					altCompress(new File(args[i]), outdir, q);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
