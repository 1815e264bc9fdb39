package fr.fenvitec.livinghorizon.track;

import fr.fenvitec.livinghorizon.FarConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The mobs the server has shared, by id. */
public final class MobMemory {
	private final Map<UUID, PositionsMessage.Mob> mobs = new LinkedHashMap<>();

	MobMemory() {}

	/**
	 * A mobs message: what was kept inside its circle is replaced by the mobs it carries, less the
	 * kinds hidden in the settings.
	 */
	synchronized void replace(PositionsMessage.Mobs message) {
		mobs.values().removeIf(mob -> message.covers(mob.dimension(), mob.x(), mob.z()));
		List<String> hidden = FarConfig.get().hiddenMobs;
		for (PositionsMessage.Mob mob : message.mobs()) {
			int kind = mob.kind() - 1;
			if (kind < 0 || kind >= MobKinds.TYPES.size() || !hidden.contains(MobKinds.TYPES.get(kind)))
				mobs.put(mob.id(), mob);
		}
	}

	public synchronized List<PositionsMessage.Mob> mobs() {
		return new ArrayList<>(mobs.values());
	}

	public synchronized int size() {
		return mobs.size();
	}

	public synchronized void forgetAll() {
		mobs.clear();
	}
}
