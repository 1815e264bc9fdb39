package fr.fenvitec.livinghorizon.track;

import java.util.ArrayList;
import java.util.List;

/** The players who logged off, from the last complete offline digest. */
public final class RestingPlayers {
	private List<PositionsMessage.Player> spots = List.of();

	/** The parts of the digest coming in, and the index of the part expected next. */
	private final List<PositionsMessage.Player> gathered = new ArrayList<>();
	private int next;

	RestingPlayers() {}

	/**
	 * One part of a digest. A first part starts the digest over; a part out of order drops it until
	 * the next first part. The last part replaces the kept players.
	 */
	synchronized void part(PositionsMessage.Part part, List<PositionsMessage.Player> players) {
		if (part.index() == 0) {
			gathered.clear();
			next = 0;
		}
		if (part.index() != next) {
			gathered.clear();
			next = -1;
			return;
		}
		gathered.addAll(players);
		next++;
		if (part.last()) {
			spots = List.copyOf(gathered);
			gathered.clear();
			next = 0;
		}
	}

	public synchronized List<PositionsMessage.Player> spots() {
		return spots;
	}

	/** Forgets every player kept, and the digest coming in. */
	public synchronized void forgetAll() {
		spots = List.of();
		gathered.clear();
		next = 0;
	}
}
