/*
 * Turns a one-time accept-or-decline tap into an answer that is sent only once, where acceptance
 * also needs the authorization check to pass.
 */
package app.iso.gk.sync;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class QuickTapConsent {
	private final BooleanSupplier authorized;
	private final Consumer<Boolean> answer;
	private final AtomicBoolean decided = new AtomicBoolean();

	public QuickTapConsent(BooleanSupplier authorized, Consumer<Boolean> answer) {
		this.authorized = authorized;
		this.answer = answer;
	}

	public void decide(boolean requestedAcceptance) {
		// The atomic flag lets only the first call through, even from racing threads. Every later
		// call returns without sending an answer.
		if (!decided.compareAndSet(false, true)) return;
		boolean accepted;
		if (requestedAcceptance) {
			try { accepted = authorized.getAsBoolean(); }
			catch (RuntimeException e) { accepted = false; }
		} else {
			accepted = false;
		}
		answer.accept(accepted);
	}
}
