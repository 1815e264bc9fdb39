package fr.fenvitec.livinghorizon.track;

import java.util.List;

/** What the client keeps of the positions the server shares. */
public final class FarPlayerTracker {
	private static final FarPlayerTracker INSTANCE = new FarPlayerTracker();

	private final RestingPlayers resting = new RestingPlayers();
	private final MobMemory mobs = new MobMemory();

	/** The online players of the last players message. */
	private volatile List<PositionsMessage.Player> players = List.of();

	private FarPlayerTracker() {}

	public static FarPlayerTracker get() {
		return INSTANCE;
	}

	public List<PositionsMessage.Player> players() {
		return players;
	}

	/** The players who logged off. */
	public RestingPlayers resting() {
		return resting;
	}

	public MobMemory mobs() {
		return mobs;
	}

	/** Takes in a message from the server. */
	public void accept(PositionsMessage.Decoded message) {
		switch (message.kind()) {
			case PositionsMessage.PLAYERS -> players = List.copyOf(message.players());
			case PositionsMessage.OFFLINE -> resting.part(message.part(), message.players());
			case PositionsMessage.MOBS -> mobs.replace(message.mobs());
			default -> { }
		}
	}
}
