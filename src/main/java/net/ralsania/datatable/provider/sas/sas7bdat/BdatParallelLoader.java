package net.ralsania.datatable.provider.sas.sas7bdat;

import java.io.IOException;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.PositionAwareInputStream;
import net.ralsania.sasutils.bdat.BdatPageProducer;
import net.ralsania.sasutils.bdat.CompressionAlgorithm;
import net.ralsania.sasutils.bdat.DatasetBdat;
import net.ralsania.sasutils.bdat.Page;
import net.ralsania.sasutils.bdat.PageDataExtractor;

import org.jspecify.annotations.Nullable;

/**
 * Reads the data pages of a {@code .sas7bdat} table and appends the rows to per-column arrays,
 * decoding the pages on a pool of worker threads.
 *
 * <p><b>Page source.</b> The pages are reached through a {@link PageSupplier} iterator
 * ({@link BdatParallelLoader#BdatParallelLoader(DatasetBdat, Iterator, List,
 * CachedDataTableColumn[], DataValueType[], ProgressSink, int, int)}). Two implementations are
 * provided:
 *
 * <ul>
 *   <li><b>Streaming</b> — {@link #streamSource(DatasetBdat, PositionAwareInputStream)} walks the
 *       stream sequentially via {@link BdatPageProducer}; extracting and parsing the rows of the
 *       pages runs in parallel.</li>
 *   <li><b>Memory-mapped</b> — {@link #mmapSource} reads pages by position from a
 *       {@code MemorySegment} and decodes them on the workers.</li>
 * </ul>
 *
 * <p><b>Threading model.</b> A producer thread walks the page suppliers and submits one
 * extract/parse task per page to the worker pool; a semaphore limits it to {@code maxInFlight}
 * outstanding pages. The futures travel over a bounded {@link BlockingQueue} to the calling thread,
 * which awaits them in submit order and appends each page's per-column chunk through
 * {@link CachedDataTableColumn#addElement}, so the rows end up in page order.
 *
 * <p>Progress is reported through {@link ProgressSink} on the calling thread after each page.
 */
public final class BdatParallelLoader {

	private static final System.Logger LOGGER = System.getLogger(BdatParallelLoader.class.getName());

	/** Marks the end of the producer's queue. */
	private static final Object SENTINEL = new Object();

	/**
	 * Default outstanding pages = this factor × {@code parallelism}. Bounds how far the producer runs
	 * ahead of the appender and thus how many parsed-page chunks are alive at once.
	 */
	private static final int IN_FLIGHT_FACTOR = 3;

	/**
	 * Interval between "still draining" warnings while {@link #load()} waits for a stuck pool or
	 * producer to stop.
	 */
	private static final long QUIESCENCE_WARN_INTERVAL_SECONDS = 10L;

	/**
	 * Reports incremental load progress. {@link #rowsLoaded(long)} is invoked on the <em>consuming</em>
	 * thread after each page is appended, passing the cumulative number of rows actually appended
	 * (i.e. excluding deleted records).
	 */
	@FunctionalInterface
	public interface ProgressSink {
		void rowsLoaded(long aAppendedRowCount) throws IOException;
	}

	/**
	 * Supplies the next {@link Page}, or {@code null} when there is none; a {@code null} page yields no
	 * rows. Called on a worker thread.
	 */
	@FunctionalInterface
	public interface PageSupplier {
		@Nullable Page get() throws IOException;
	}

	/** Outcome of a load: rows appended plus deleted-record and (unexpected) type-mismatch counts. */
	public record LoadResult(long rowCount, long deletedCount, long typeMismatchCount) {}

	/** One page's parsed rows: per-column typed chunks in page-row order, ready to be appended. */
	private static final class ColumnChunk {
		/** Numeric values, or {@code null} when this column is a string column. */
		private final double @Nullable [] doubles;
		/** String values, or {@code null} when this column is numeric. */
		private final @Nullable String @Nullable [] strings;

		private ColumnChunk(double @Nullable [] aDoubles, @Nullable String @Nullable [] aStrings) {
			doubles = aDoubles;
			strings = aStrings;
		}
	}

	/** Result of extracting + parsing one page, plus its deleted-record count. */
	private static final class PageResult {
		private final ColumnChunk[] columns;
		private final long deletedCount;
		/** Rows on this page, equal to each chunk's array length. */
		private final int rowCount;
		private final long mismatchCount;
		private final int firstMismatchColumn;

		private PageResult(ColumnChunk[] aColumns, long aDeletedCount, int aRowCount, long aMismatchCount, int aFirstMismatchColumn) {
			columns = aColumns;
			deletedCount = aDeletedCount;
			rowCount = aRowCount;
			mismatchCount = aMismatchCount;
			firstMismatchColumn = aFirstMismatchColumn;
		}

		ColumnChunk[] columns() { return columns; }
		long deletedCount() { return deletedCount; }
		int rowCount() { return rowCount; }
		long mismatchCount() { return mismatchCount; }
		int firstMismatchColumn() { return firstMismatchColumn; }
	}

	/** Holds an error raised on the producer thread while iterating the page suppliers. */
	private static final class ProducerState {
		private volatile @Nullable Throwable error;
	}

	private final DatasetBdat dataset;
	private final boolean compressed;
	private final @Nullable CompressionAlgorithm compressionAlgorithm;
	private final Iterator<PageSupplier> pageSuppliers;

	/** One parser per column; shared by the workers. */
	private final BdatVarParser[] parsers;
	private final CachedDataTableColumn[] columns;
	private final DataValueType[] types;
	private final ProgressSink progress;
	private final int parallelism;
	private final int maxInFlight;

	/**
	 * @param aProgress    receives incremental progress on the consuming thread; see {@link ProgressSink}.
	 * @param aMaxInFlight bound on outstanding submitted pages — see {@link #defaultMaxInFlight(int)}.
	 */
	public BdatParallelLoader(DatasetBdat aDataset, PositionAwareInputStream aStream, List<BdatVarParser> aParsers, CachedDataTableColumn[] aColumns, DataValueType[] aTypes, ProgressSink aProgress, int aParallelism, int aMaxInFlight) {
		this(aDataset, streamSource(aDataset, aStream), aParsers, aColumns, aTypes, aProgress, aParallelism, aMaxInFlight);
	}

	/**
	 * @param aPageSuppliers supplies pages in order; see {@link PageSupplier}.
	 */
	public BdatParallelLoader(DatasetBdat aDataset, Iterator<PageSupplier> aPageSuppliers, List<BdatVarParser> aParsers, CachedDataTableColumn[] aColumns, DataValueType[] aTypes, ProgressSink aProgress, int aParallelism, int aMaxInFlight) {
		dataset = aDataset;
		compressed =aDataset.getCompressed();
		compressionAlgorithm =aDataset.getCompressionAlgorithm();
		pageSuppliers = aPageSuppliers;
		parsers = aParsers.toArray(new BdatVarParser[0]);
		columns = aColumns;
		types = aTypes;
		progress = aProgress;
		parallelism = aParallelism;
		maxInFlight = aMaxInFlight;
	}

	/**
	 * Sequential streaming source: each page is read by {@link BdatPageProducer} when the iterator
	 * advances; the supplier just hands that page over.
	 */
	public static Iterator<PageSupplier> streamSource(DatasetBdat aDataset, PositionAwareInputStream aStream) {
		BdatPageProducer producer = new BdatPageProducer(aDataset, aStream);
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return producer.hasNext();
			}

			@Override
			public PageSupplier next() {
				Page page = producer.next();
				return () -> page;
			}
		};
	}

	/**
	 * Memory-mapped source: first supplies the already parsed pages of {@link DatasetBdat#getPages()}
	 * that hold observations, then every page from the metadata page count up to the header's page
	 * count, whose bytes are read by position from {@code aSegment} and decoded lazily on the worker
	 * (see {@link BdatPageProducer#decodePageAt}).
	 *
	 * <p>A page whose byte range lies beyond the mapped segment is logged and supplied as {@code null}.
	 */
	public static Iterator<PageSupplier> mmapSource(DatasetBdat aDataset, MemorySegment aSegment) {
		int pageSize = aDataset.getHeader3().getPageSize();
		long headerSize = aDataset.getHeader3().getHeaderSize().intValue();
		long pageCount = aDataset.getHeader3().getPageCount();
		long segSize = aSegment.byteSize();
		List<Page> preParsed = aDataset.getPages().stream().filter(p -> p.getTotalObservationCount() > 0L).toList();
		return new Iterator<>() {
			private int preIndex;
			private long lazyIndex = aDataset.getMetadataPageCount();

			@Override
			public boolean hasNext() {
				return preIndex < preParsed.size() || lazyIndex < pageCount;
			}

			@Override
			public PageSupplier next() {
				if (!hasNext()) throw new NoSuchElementException();
				if (preIndex < preParsed.size()) {
					Page page = preParsed.get(preIndex++);
					return () -> page;
				}
				long index = lazyIndex++;
				long startByte = pageStartByte(headerSize, pageSize, index);
				return () -> {
					if (startByte < 0 || startByte + pageSize > segSize) {
						LOGGER.log(System.Logger.Level.WARNING, "Skipping page at index {0} (offset {1}+{2}) beyond mapped size {3}",
								Long.valueOf(index), Long.valueOf(startByte), Integer.valueOf(pageSize), Long.valueOf(segSize));
						return null;
					}
					byte[] pageBuffer = aSegment.asSlice(startByte, pageSize).toArray(ValueLayout.JAVA_BYTE);
					return BdatPageProducer.decodePageAt(aDataset, pageBuffer, startByte);
				};
			}
		};
	}

	/**
	 * Worker-thread decode parallelism. Defaults to the available cores minus one (at least 1); an
	 * explicit positive {@code bdat.parallelism} system property overrides it.
	 */
	public static int defaultParallelism() {
		String vProp = System.getProperty("bdat.parallelism");
		if (vProp != null) {
			try {
				int vValue = Integer.parseInt(vProp.trim());
				if (vValue > 0) return vValue;
			}
			catch (NumberFormatException aE) {
				LOGGER.log(System.Logger.Level.DEBUG, "Ignoring invalid bdat.parallelism value '" + vProp + "'", aE);
			}
		}
		return Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
	}

	/** Bound on outstanding submitted pages — {@link #IN_FLIGHT_FACTOR} × {@code parallelism}, at least 2. */
	public static int defaultMaxInFlight(int aParallelism) {
		return Math.max(2, IN_FLIGHT_FACTOR * aParallelism);
	}

	/**
	 * Byte offset of the page at {@code aIndex}: the first page sits immediately after the file
	 * headers ({@code headerSize} bytes) and every page is exactly {@code pageSize} bytes, so
	 * {@code startByte = headerSize + aIndex * pageSize}.
	 */
	public static long pageStartByte(long aHeaderSize, int aPageSize, long aIndex) {
		return aHeaderSize + aIndex * aPageSize;
	}

	/**
	 * Runs the load. The producer submits pages (blocking once {@code maxInFlight} are outstanding);
	 * this thread appends each page in submit order as soon as it has been parsed.
	 *
	 * @return the load outcome.
	 * @throws IOException if iterating pages or parsing any page failed.
	 */
	public LoadResult load() throws IOException {
		dataset.getPageHeaderByteCount();
		dataset.getSubHeaderPointerByteCount();

		ExecutorService pool = Executors.newFixedThreadPool(parallelism, daemonThreadFactory());
		Semaphore inFlight = new Semaphore(maxInFlight);
		BlockingQueue<Object> queue = new ArrayBlockingQueue<>(maxInFlight + 1);
		ProducerState producer = new ProducerState();

		Thread producerThread = new Thread(() -> produce(pool, inFlight, queue, producer), "bdat-loader-producer");
		producerThread.setDaemon(true);
		producerThread.start();

		// appendedRows counts only rows actually appended (i.e. excluding deleted records); it is the
		// figure passed to the ProgressSink. deleted counts the deleted records skipped.
		long appendedRows = 0;
		long deleted = 0;
		long typeMismatches = 0;
		int firstMismatchColumn = -1;
		try {
			while (true) {
				// drain in submit (= page) order and append each page's chunk once it is ready;
				// blocks only if the next page has not parsed yet.
				Object item = queue.take();
				if (item == SENTINEL) break;
				PageResult result = ((Future<PageResult>) item).get();
				appendChunks(result);
				appendedRows += result.rowCount();
				deleted += result.deletedCount();
				if (result.mismatchCount() > 0) {
					typeMismatches += result.mismatchCount();
					firstMismatchColumn = (firstMismatchColumn < 0) ? result.firstMismatchColumn() : firstMismatchColumn;
				}
				inFlight.release();
				progress.rowsLoaded(appendedRows);
			}
			if (producer.error != null) throw asIoException(producer.error);
			warnOnTypeMismatches(typeMismatches, firstMismatchColumn);
			return new LoadResult(appendedRows, deleted, typeMismatches);
		}
		catch (InterruptedException aE) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while loading BDAT data", aE);
		}
		catch (ExecutionException aE) {
			IOException vErr = asIoException((aE.getCause() != null) ? aE.getCause() : aE);
			if ((producer.error != null) && (producer.error != aE.getCause())) vErr.addSuppressed(producer.error);
			throw vErr;
		}
		finally {
			// Interrupt the producer and the workers, then wait until they have actually stopped so that
			// none of them still reads the input once this method returns.
			producerThread.interrupt();
			pool.shutdownNow();
			awaitQuiescence(pool, producerThread);
		}
	}

	/**
	 * Blocks until the worker pool and the producer thread have actually stopped, logging a warning
	 * periodically while they have not. An interrupt received while waiting is restored afterwards.
	 */
	private static void awaitQuiescence(ExecutorService aPool, Thread aProducerThread) {
		boolean interrupted = false;
		boolean poolTerminated = false;
		long startNanos = System.nanoTime();
		long nextWarnSeconds = QUIESCENCE_WARN_INTERVAL_SECONDS;
		while (!poolTerminated) {
			try {
				poolTerminated = aPool.awaitTermination(1, TimeUnit.SECONDS);
			}
			catch (InterruptedException aE) {
				interrupted = true;
			}
			nextWarnSeconds = warnIfStillDraining(startNanos, nextWarnSeconds, "worker pool", aPool);
		}
		while (aProducerThread.isAlive()) {
			try {
				aProducerThread.join(1000);
			}
			catch (InterruptedException aE) {
				interrupted = true;
			}
			nextWarnSeconds = warnIfStillDraining(startNanos, nextWarnSeconds, "producer thread", aPool);
		}
		if (interrupted) Thread.currentThread().interrupt();
	}

	/** Logs a warning once the elapsed time reaches {@code aNextWarnSeconds}; returns the next threshold. */
	static long warnIfStillDraining(long aStartNanos, long aNextWarnSeconds, String aWhat, ExecutorService aPool) {
		long vElapsedSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - aStartNanos);
		if (vElapsedSeconds < aNextWarnSeconds) return aNextWarnSeconds;
		String vActive = (aPool instanceof ThreadPoolExecutor pool) ? " (" + pool.getActiveCount() + " task(s) still running)" : "";
		LOGGER.log(System.Logger.Level.WARNING,
				"Still waiting for the SAS7BDAT {0} to stop after {1}s{2}. The load cannot complete until it does; a worker is most likely stuck decoding a malformed page.",
				aWhat, Long.valueOf(vElapsedSeconds), vActive);
		return vElapsedSeconds + QUIESCENCE_WARN_INTERVAL_SECONDS;
	}

	/**
	 * Logs cell values whose type did not match the declared column type; those values were stored as
	 * the column type's missing value.
	 */
	private void warnOnTypeMismatches(long aCount, int aFirstColumn) {
		if (aCount <= 0) return;
		LOGGER.log(System.Logger.Level.WARNING,
				"{0} cell value(s) did not match their declared column type and were stored as the column type''s missing value; first affected column index: {1}. This means the table metadata and the variable parsers disagree.",
				Long.valueOf(aCount), Integer.valueOf(aFirstColumn));
	}

	/**
	 * Producer: pulls page suppliers in order, submits each page's extract+parse to the pool, and
	 * enqueues the resulting future for the consumer, throttled by the {@code maxInFlight} semaphore.
	 * A failure is recorded in {@code aState}; the queue is always terminated by the sentinel.
	 */
	private void produce(ExecutorService aPool, Semaphore aInFlight, BlockingQueue<Object> aQueue, ProducerState aState) {
		try {
			while (pageSuppliers.hasNext()) {
				PageSupplier supplier = pageSuppliers.next();
				aInFlight.acquire();
				Future<PageResult> future = aPool.submit(() -> extractAndParse(supplier.get()));
				aQueue.put(future);
			}
		}
		catch (InterruptedException aE) {
			Thread.currentThread().interrupt();
		}
		catch (Throwable aE) {
			aState.error = aE;
		}
		finally {
			putSentinelQuietly(aQueue);
		}
	}

	/**
	 * Worker task: extracts the page's rows and parses them into per-column chunks. Runs on the pool.
	 * Errors surface as {@link ExecutionException} when the consumer awaits the future.
	 */
	private PageResult extractAndParse(@Nullable Page aPage) throws IOException {
		int colCount = parsers.length;
		List<byte[]> rows;
		long deleted;
		if (aPage == null) {
			rows = List.of();
			deleted = 0;
		}
		else {
			PageDataExtractor.PageRows pageRows = PageDataExtractor.extractRows(dataset, aPage, compressed, compressionAlgorithm);
			rows = pageRows.rows();
			deleted = pageRows.deletedCount();
		}
		int n = rows.size();

		ColumnChunk[] chunks = new ColumnChunk[colCount];
		for (int c = 0; c < colCount; c++) {
			chunks[c] = (types[c] == DataValueType.STRING)
					? new ColumnChunk(null, new String[n])
					: new ColumnChunk(new double[n], null);
		}
		long mismatches = 0;
		int firstMismatchColumn = -1;
		for (int r = 0; r < n; r++) {
			byte[] row = rows.get(r);
			for (int c = 0; c < colCount; c++) {
				Object value = parsers[c].getValue(row);
				ColumnChunk chunk = chunks[c];
				// A value of the wrong type is stored as the column type's missing value ("" / unknown
				// missing) and counted, so the column stays row-aligned.
				if (chunk.strings != null) {
					if (value instanceof String) {
						chunk.strings[r] = AbstractTableDataParser.tri((String) value);
					}
					else {
						chunk.strings[r] = "";
						mismatches++;
						if (firstMismatchColumn < 0) firstMismatchColumn = c;
					}
				}
				else {
					double[] doubles = Objects.requireNonNull(chunk.doubles, "numeric chunk doubles");
					if (value instanceof Number) {
						doubles[r] = ((Number) value).doubleValue();
					}
					else {
						doubles[r] = MissingValue.MIS_UNKNOWN.asDouble();
						mismatches++;
						if (firstMismatchColumn < 0) firstMismatchColumn = c;
					}
				}
			}
		}
		return new PageResult(chunks, deleted, n, mismatches, firstMismatchColumn);
	}

	/**
	 * Consumer-side append: adds one page's parsed per-column chunks to the columns in row order.
	 * Only called on the consuming thread. A NaN numeric value is added as the missing value returned
	 * by {@link MissingValue#forValue}, defaulting to {@link MissingValue#MIS_UNKNOWN}.
	 */
	private void appendChunks(PageResult aResult) {
		ColumnChunk[] pageColumns = aResult.columns();
		int n = aResult.rowCount();
		for (int c = 0; c < columns.length; c++) {
			CachedDataTableColumn column = columns[c];
			ColumnChunk chunk = pageColumns[c];
			if (chunk.strings != null) {
				for (int r = 0; r < n; r++) {
					column.addElement(chunk.strings[r]);
				}
			}
			else {
				double[] doubles = Objects.requireNonNull(chunk.doubles, "numeric chunk doubles");
				for (int r = 0; r < n; r++) {
					double d = doubles[r];
					if (Double.isNaN(d)) {
						column.addElement(MissingValue.forValue(d, MissingValue.MIS_UNKNOWN));
					}
					else {
						column.addElement(d);
					}
				}
			}
		}
	}

	private static IOException asIoException(Throwable aCause) {
		if (aCause instanceof IOException vIo) return vIo;
		return new IOException(aCause.getMessage(), aCause);
	}

	private void putSentinelQuietly(BlockingQueue<Object> aQueue) {
		try {
			aQueue.put(SENTINEL);
		}
		catch (InterruptedException aE) {
			Thread.currentThread().interrupt();
		}
	}

	private ThreadFactory daemonThreadFactory() {
		AtomicInteger counter = new AtomicInteger();
		return runnable -> {
			Thread t = new Thread(runnable, "bdat-loader-" + counter.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
