/*
 * Hands each submitted task to a budget callback instead of running it directly, while the wrapped
 * executor still provides the threads and lifecycle. Callers never see the wrappers.
 */
package app.iso.gk.utils;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class BudgetExecutor extends AbstractExecutorService {
	private final ExecutorService delegate;
	private final Consumer<Runnable> budget;

	public BudgetExecutor(ExecutorService delegate, Consumer<Runnable> budget) {
		this.delegate = delegate;
		this.budget = budget;
	}

	@Override
	public void execute(Runnable command) {
		// The delegate queues a Job, and when a thread runs it, the budget consumer gets the
		// original task and decides how to run it.
		delegate.execute(new Job(command));
	}

	@Override
	public void shutdown() {
		delegate.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		List<Runnable> drained = delegate.shutdownNow();
		for (int i = 0; i < drained.size(); i++) {
			Runnable item = drained.get(i);
			// Queued Jobs are replaced by their original tasks, so the caller gets back the
			// runnables it submitted.
			if (item instanceof Job) drained.set(i, ((Job) item).original);
		}
		return drained;
	}

	@Override
	public boolean isShutdown() {
		return delegate.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return delegate.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return delegate.awaitTermination(timeout, unit);
	}

	private final class Job implements Runnable, Comparable<Job> {
		final Runnable original;

		Job(Runnable original) {
			this.original = original;
		}

		@Override
		public void run() {
			budget.accept(original);
		}

		@Override
		@SuppressWarnings({"rawtypes", "unchecked"})
		public int compareTo(Job other) {
			if (original instanceof Comparable && other.original instanceof Comparable)
				return ((Comparable) original).compareTo(other.original);
			return 0;
		}
	}
}
