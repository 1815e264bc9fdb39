package fr.fenvitec.livinghorizon.track;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes and reads the position messages and the saved file.
 *
 * <p>Version 2 numbered the dimensions by {@link #LEGACY_DIMENSIONS}. Version 3 writes a table of
 * dimension names once per message and refers to them by number, and an offline list that would
 * not fit is sent in several parts.
 *
 * <p>Both versions are read. A message whose format this reader cannot read is ignored.
 */
public final class PositionsMessage {

     /// What this release writes.
     public static final int VERSION = 3;

     /// The oldest release that still reads what this one writes.
     static final int READABLE_FROM = 3;

     /// The saved file keeps its own counter.
     static final int FILE_VERSION = 3;
     static final int FILE_READABLE_FROM = 3;

     /// The older format, still read but no longer written.
     static final int LEGACY = 2;

     /// The dimensions by number, as version 2 numbered them.
     public static final List<String> LEGACY_DIMENSIONS = List.of(
               "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

     /// The largest message this writes.
     public static final int MAX_BYTES = 1_000_000;

     public static final byte PLAYERS = 0;
     public static final byte MOBS = 1;
     public static final byte OFFLINE = 2;

     private static final Logger LOGGER = LoggerFactory.getLogger("Living Horizon");

     /// The bytes a message carries before the tables: the version, the minimum reader, the kind.
     private static final int HEAD = 4 + 4 + 1;

     /// The most bytes a varint count takes.
     private static final int COUNT = 1 + 4;

     private static volatile boolean warnedCut;

     private PositionsMessage() {
     }

     /**
      * The version and minimum reader of a package, whatever version wrote it.
      */
     public static @Nullable Format format(byte[] data) {
          if (data.length < 4) {
               return null;
          }
          final int version = intAt(data, 0);
          // Legacy and older messages carry no minimum-reader field, so the version stands in for
          // both. Versions 3 and up need all 8 bytes.
          if (version <= LEGACY) {
               return new Format(version, version);
          }
          return data.length < 4 + 4 ? null : new Format(version, intAt(data, 4));
     }

     /// A tracked player, optionally with the mount and the look.
     public record Player(
               String name, double x, double y, double z, float yaw,
               String dimension, boolean online, boolean riding, @Nullable UUID vehicle,
               @Nullable Mount mount, @Nullable Look look, long lastSeen, boolean test) {

          public Player(String name, double x, double y, double z, float yaw,
                    String dimension, boolean online, boolean riding, @Nullable UUID vehicle) {
               this(name, x, y, z, yaw, dimension, online, riding, vehicle, null, null, 0, false);
          }

          public Player(String name, double x, double y, double z, float yaw,
                    String dimension, boolean online, boolean riding, @Nullable UUID vehicle, @Nullable Mount mount) {
               this(name, x, y, z, yaw, dimension, online, riding, vehicle, mount, null, 0, false);
          }

          /// This player without mount and look: what is sent when the full entry does not fit.
          public Player plain() {
               // This returns this itself when there is nothing to strip; callers compare by
               // identity.
               return mount == null && look == null ? this
                         : new Player(name, x, y, z, yaw, dimension, online, riding, vehicle,
                                   null, null, lastSeen, test);
          }

          /// This player with the given mount and look.
          public Player full(@Nullable Mount mount, @Nullable Look look) {
               return new Player(name, x, y, z, yaw, dimension, online, riding, vehicle,
                         mount, look, lastSeen, test);
          }
     }

     /**
      * A player's appearance.
      *
      * @param textures The skin textures property.
      * @param signature The signature of the textures.
      * @param gear The equipment, one string per item.
      */
     public record Look(@Nullable String textures, @Nullable String signature, List<String> gear) {
     }

     /**
      * The entity a player rides.
      *
      * @param type The entity type.
      * @param nbt The entity's saved NBT.
      * @param seatX Where the rider sits.
      * @param seatY Where the rider sits.
      * @param seatZ Where the rider sits.
      * @param yaw The direction the entity looks.
      * @param riderYaw The direction the rider looks.
      */
     public record Mount(String type, String nbt, double seatX, double seatY, double seatZ, float yaw, float riderYaw) {

          /// The most NBT a mount is sent with.
          public static final int MAX_NBT = 32000;
     }

     public record Mob(UUID id, double x, double y, double z, int kind, String dimension, boolean baby, int variant,
               @Nullable String extra) {
          public Mob(UUID id, double x, double y, double z, int kind, String dimension, boolean baby, int variant) {
               this(id, x, y, z, kind, dimension, baby, variant, null);
          }
     }

     /// The mobs around a point, within a radius.
     public record Mobs(List<Mob> mobs, String dimension, double x, double z, double radius) {

          public boolean covers(String dimension, double x, double z) {
               // Only the horizontal distance counts, and a point on the edge is covered.
               return dimension.equals(this.dimension) && Math.hypot(x - this.x, z - this.z) <= radius;
          }
     }

     public record Decoded(byte kind, @Nullable List<Player> players, @Nullable Mobs mobs, @Nullable Part part) {

          public Decoded(byte kind, @Nullable List<Player> players, @Nullable Mobs mobs) {
               this(kind, players, mobs, null);
          }
     }

     /**
      * Which package this is of how many, when the list no longer fits into one.
      *
      * <p>Every part carries its own table of dimensions, so each can be read on its own.
      */
     public record Part(int index, int count) {

          public static final Part WHOLE = new Part(0, 1);

          /// Whether this is the last part.
          public boolean last() {
               return index == count - 1;
          }
     }

     /**
      * The number on the lid: which version wrote a package, and who may read it.
      *
      * <p>A reader reads a package if it is in the legacy format, or if its lowest readable version
      * is no higher than the reader's own.
      */
     public record Format(int version, int readableFrom) {

          public boolean readableBy(int reader) {
               // Versions below the legacy one are never readable. A version-4 package marked
               // readable from 3 is read by this release, while one marked readable from 4 is
               // ignored.
               return version == LEGACY || version > LEGACY && readableFrom <= reader;
          }
     }

     /**
      * Collects records and a shared table of dimensions, counting the message size against a limit.
      */
     private static final class Encoder {
          private final long limit;
          private final List<String> dimensions = new ArrayList<>();
          private final Map<String, Integer> indices = new HashMap<>();
          private long size;

          Encoder(long limit, int reserved) {
               this.limit = limit;
               // The size starts with the head, the table count and the caller's reserve. For
               // players(), that plus the list count from list() comes to 9 + 5 + 0 + 5 = 19 bytes
               // before any record.
               this.size = HEAD + COUNT + reserved;
          }

          /// The number of a dimension, added to the table the first time it is seen.
          int dimension(String id) {
               final Integer index = indices.get(id);
               if (index != null) {
                    return index;
               }
               indices.put(id, dimensions.size());
               dimensions.add(id);
               size += utfLength(id);
               return dimensions.size() - 1;
          }

          /// A new list, counting room for its count.
          Records list() {
               // Each list reserves room for its own count.
               size += COUNT;
               return new Records();
          }

          /**
           * Appends a record to the list if the message still fits.
           *
           * @return {@code false} if it would have grown past the limit.
           */
          boolean add(Records list, Writer record) {
               // Dimensions first named by this record are dropped again when it does not fit.
               final int named = dimensions.size();
               final long before = size;
               final byte[] bytes;
               // A string over 65,535 encoded bytes makes writeUTF throw. That surfaces from here
               // as an UncheckedIOException.
               try {
                    // The record is encoded before the size check because encoding it can name new
                    // dimensions, and those already add to size. So grown includes any table
                    // entries this record introduced.
                    bytes = bytes(record);
               } catch (IOException e) {
                    throw new UncheckedIOException(e);
               }
               // A record costs its varint length plus its bytes. A 200-byte record, for example,
               // costs 2 + 200 = 202.
               final long grown = size + varintSize(bytes.length) + bytes.length;
               if (grown > limit) {
                    // A record that does not fit takes back the dimensions it named, from both the
                    // list and the map. A later record then names them again and is charged for
                    // them again, which keeps the table and size in step.
                    while (dimensions.size() > named) {
                         indices.remove(dimensions.remove(dimensions.size() - 1));
                    }
                    size = before;
                    return false;
               }
               size = grown;
               try {
                    writeVarint(list.bytes, bytes.length);
                    list.bytes.write(bytes);
               } catch (IOException e) {
                    throw new UncheckedIOException(e);
               }
               list.count++;
               return true;
          }

          void writeTable(DataOutputStream out) throws IOException {
               writeVarint(out, dimensions.size());
               for (final String id : dimensions) {
                    out.writeUTF(id);
               }
          }
     }

     /// Writes fields to a stream.
     @FunctionalInterface
     private interface Writer {
          void write(DataOutputStream out) throws IOException;
     }

     /// A message, with the version and the minimum reader in front.
     private static byte[] write(int version, int readableFrom, Writer writer) {
          final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          try (final DataOutputStream out = new DataOutputStream(bytes)) {
               out.writeInt(version);
               out.writeInt(readableFrom);
               writer.write(out);
          } catch (IOException e) {
               throw new UncheckedIOException(e);
          }
          return bytes.toByteArray();
     }

     private static byte[] bytes(Writer writer) throws IOException {
          final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          try (final DataOutputStream out = new DataOutputStream(bytes)) {
               writer.write(out);
          }
          return bytes.toByteArray();
     }

     private static void writeRecord(DataOutputStream out, Writer writer) throws IOException {
          final byte[] bytes = bytes(writer);
          writeVarint(out, bytes.length);
          out.write(bytes);
     }

     private static final class Records {
          private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          private int count;

          void writeTo(DataOutputStream out) throws IOException {
               writeVarint(out, count);
               bytes.writeTo(out);
          }
     }

     public static byte[] players(List<Player> players) {
          return players(PLAYERS, players, MAX_BYTES);
     }

     public static List<byte[]> offline(List<Player> players) {
          return offline(players, MAX_BYTES);
     }

     public static byte[] mobs(Mobs mobs) {
          return mobs(mobs, MAX_BYTES);
     }

     /**
      * Writes what fits; a player that does not fit is tried again without mount and look.
      */
     static byte[] players(byte kind, List<Player> players, int limit) {
          final Encoder encoder = new Encoder(limit, 0);
          final Records list = encoder.list();
          int cut = 0;
          for (final Player player : players) {
               if (encoder.add(list, out -> writePlayer(out, encoder, player))) {
                    continue;
               }
               cut++;
               final Player plain = player.plain();
               // plain() returns the same object when there is nothing to strip, so the retry is
               // made only when it can be smaller. A player whose plain form also fails is dropped
               // but counted once in cut.
               if (plain != player) {
                    encoder.add(list, out -> writePlayer(out, encoder, plain));
               }
          }
          if (cut > 0) {
               warnCut(cut, "players");
          }
          // The table goes in front of the list, but it is complete only after every record has
          // been encoded. That is why records are buffered in Records and the message is written
          // last.
          return write(VERSION, READABLE_FROM, out -> {
               out.writeByte(kind);
               encoder.writeTable(out);
               list.writeTo(out);
          });
     }

     /**
      * Writes all players in as many parts as needed, each within the limit.
      *
      * <p>A player that does not fit even into a fresh part is tried again without mount and look.
      */
     static List<byte[]> offline(List<Player> players, int limit) {
          // This reserves room for the part record: one length byte, since it is at most 10 bytes,
          // plus the index and count varints.
          final int head = 1 + COUNT + COUNT;
          final List<Encoder> encoders = new ArrayList<>();
          final List<Records> lists = new ArrayList<>();
          Encoder encoder = new Encoder(limit, head);
          Records list = encoder.list();
          int cut = 0;
          for (final Player player : players) {
               if (addPlayer(encoder, list, player)) {
                    continue;
               }
               // A fresh part is started only when the current one already holds players. A player
               // that does not fit into an empty part would not fit into a new one either.
               if (list.count > 0) {
                    // Start a new part with its own table.
                    encoders.add(encoder);
                    lists.add(list);
                    encoder = new Encoder(limit, head);
                    list = encoder.list();
                    if (addPlayer(encoder, list, player)) {
                         continue;
                    }
               }
               cut++;
               final Player plain = player.plain();
               if (plain != player) {
                    addPlayer(encoder, list, plain);
               }
          }
          // The open part is always added, even when it is empty. An empty player list therefore
          // still yields one message, part 0 of 1.
          encoders.add(encoder);
          lists.add(list);
          if (cut > 0) {
               warnCut(cut, "players");
          }
          final List<byte[]> messages = new ArrayList<>(encoders.size());
          for (int i = 0; i < encoders.size(); i++) {
               final Encoder each = encoders.get(i);
               final Records part = lists.get(i);
               final int index = i;
               // The part count is known only once every player is placed, which is why the
               // messages are written in a second loop.
               final int count = encoders.size();
               messages.add(write(VERSION, READABLE_FROM, out -> {
                    out.writeByte(OFFLINE);
                    each.writeTable(out);
                    writeRecord(out, meta -> {
                         writeVarint(meta, index);
                         writeVarint(meta, count);
                    });
                    part.writeTo(out);
               }));
          }
          return messages;
     }

     private static boolean addPlayer(Encoder encoder, Records list, Player player) {
          return encoder.add(list, out -> writePlayer(out, encoder, player));
     }

     /**
      * Every mob in the circle if they all fit; otherwise the nearest ones, with the radius shrunk
      * to what was sent.
      */
     static byte[] mobs(Mobs mobs, int limit) {
          final byte[] whole = mobs(mobs, mobs.mobs(), mobs.radius(), limit);
          if (whole != null) {
               return whole;
          }
          // Nearest first, so that what is left out lies outside the smaller circle.
          final List<Mob> nearest = new ArrayList<>(mobs.mobs());
          nearest.sort(Comparator.comparingDouble(mob ->
                    Math.hypot(mob.x() - mobs.x(), mob.z() - mobs.z())));
          final byte[] cut = mobs(mobs, nearest, mobs.radius(), limit);
          if (cut == null) {
               throw new IllegalStateException("not even an empty list of mobs fits");
          }
          return cut;
     }

     /**
      * @return {@code null} if the mobs in their original order do not all fit.
      */
     private static byte @Nullable [] mobs(Mobs mobs, List<Mob> order, double radius, int limit) {
          // This reserves room for the head record: one length byte, since the record is at most
          // 29 bytes, the dimension varint, and three doubles.
          final Encoder encoder = new Encoder(limit, COUNT + 1 + 8 * 3);
          final Records list = encoder.list();
          // The centre's dimension is named before any mob. Its entry is therefore counted up
          // front and never rolled back by add.
          final int index = encoder.dimension(mobs.dimension());
          double reach = radius;
          int i = 0;
          while (i < order.size()) {
               final Mob mob = order.get(i);
               if (encoder.add(list, out -> writeMob(out, encoder, mob))) {
                    i++;
                    continue;
               }
               // The first pass gets the caller's own list, so identity tells the passes apart.
               // Only that pass gives up with null; the sorted pass truncates instead.
               if (order == mobs.mobs()) {
                    return null;
               }
               // Shrink the radius to just short of the first mob left out.
               final double distance = Math.hypot(mob.x() - mobs.x(), mob.z() - mobs.z());
               // The shrunk circle stops just short of the first mob left out, because covers
               // counts the boundary as inside. For a radius of 64 with the first omitted mob at
               // 40.0, the reach is the double just below 40.0. The min keeps the reach from ever
               // growing past the requested radius.
               reach = Math.min(radius, Math.nextDown(distance));
               warnCut(order.size() - i, "mobs");
               break;
          }
          final double circle = reach;
          return write(VERSION, READABLE_FROM, out -> {
               out.writeByte(MOBS);
               encoder.writeTable(out);
               writeRecord(out, head -> {
                    writeVarint(head, index);
                    head.writeDouble(mobs.x());
                    head.writeDouble(mobs.z());
                    head.writeDouble(circle);
               });
               list.writeTo(out);
          });
     }

     public static @Nullable Decoded read(byte[] data) {
          final Format format = format(data);
          if (format == null || !format.readableBy(VERSION)) {
               return null;
          }
          try (final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
               if (format.version() == LEGACY) {
                    // The legacy format has no minimum-reader field; the version is the only int
                    // in front.
                    in.skipNBytes(4);
                    return readLegacy(in);
               }
               // The version and the minimum reader are skipped, since format already read them.
               in.skipNBytes(4 + 4);
               final byte kind = in.readByte();
               final List<String> dimensions = readTable(in);
               if (kind == PLAYERS) {
                    return new Decoded(kind, readPlayers(in, dimensions), null);
               }
               if (kind == OFFLINE) {
                    final DataInputStream head = readRecord(in);
                    final Part part = new Part(readVarint(head), readVarint(head));
                    // This also rejects a count of zero or less, since no index can then be below
                    // the count.
                    if (part.index() < 0 || part.index() >= part.count()) {
                         return null;
                    }
                    return new Decoded(kind, readPlayers(in, dimensions), null, part);
               }
               if (kind != MOBS) {
                    return null;
               }
               final DataInputStream head = readRecord(in);
               final String dimension = dimensions.get(readVarint(head));
               final double x = head.readDouble();
               final double z = head.readDouble();
               final double radius = head.readDouble();
               return new Decoded(kind, null, new Mobs(readMobs(in, dimensions), dimension, x, z, radius));
          } catch (IOException | RuntimeException e) {
               // RuntimeException: a dimension number outside the table.
               return null;
          }
     }

     /// The saved file: the dimension table, then the players and the mobs.
     static byte[] saved(List<Player> players, List<Mob> mobs) {
          // With this limit, add refuses a record only once the file would pass Integer.MAX_VALUE
          // bytes. Players and mobs share one table, so it is written only after both loops.
          final Encoder encoder = new Encoder(Integer.MAX_VALUE, 0);
          final Records playerList = encoder.list();
          for (final Player player : players) {
               encoder.add(playerList, out -> writePlayer(out, encoder, player));
          }
          final Records mobList = encoder.list();
          for (final Mob mob : mobs) {
               encoder.add(mobList, out -> writeMob(out, encoder, mob));
          }
          return write(FILE_VERSION, FILE_READABLE_FROM, out -> {
               encoder.writeTable(out);
               playerList.writeTo(out);
               mobList.writeTo(out);
          });
     }

     record Saved(List<Player> players, List<Mob> mobs) {
     }

     static @Nullable Saved readSaved(byte[] data) {
          final Format format = format(data);
          if (format == null || !format.readableBy(FILE_VERSION)) {
               return null;
          }
          try (final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
               if (format.version() == LEGACY) {
                    in.skipNBytes(4);
                    return new Saved(readLegacyPlayers(in), readLegacyMobs(in));
               }
               in.skipNBytes(4 + 4);
               final List<String> dimensions = readTable(in);
               return new Saved(readPlayers(in, dimensions), readMobs(in, dimensions));
          } catch (IOException | RuntimeException e) {
               return null;
          }
     }

     private static void writePlayer(DataOutputStream out, Encoder encoder, Player player) throws IOException {
          out.writeUTF(player.name());
          out.writeDouble(player.x());
          out.writeDouble(player.y());
          out.writeDouble(player.z());
          out.writeFloat(player.yaw());
          writeVarint(out, encoder.dimension(player.dimension()));
          final Mount mount = player.mount();
          final Look look = player.look();
          // Flag bits: 1 online, 2 riding, 4 vehicle present, 8 mount, 16 look, 32 test, 64
          // lastSeen present. A lastSeen of 0 is not written and reads back as 0.
          out.writeByte((player.online() ? 1 : 0) | (player.riding() ? 2 : 0) | (player.vehicle() != null ? 4 : 0)
                    | (mount != null ? 8 : 0) | (look != null ? 16 : 0) | (player.test() ? 32 : 0)
                    | (player.lastSeen() != 0 ? 64 : 0));
          // The optional fields follow in the order vehicle, lastSeen, look, mount, not in bit
          // order. readPlayer and readLegacyPlayers read them in this same order.
          if (player.vehicle() != null) {
               writeId(out, player.vehicle());
          }
          if (player.lastSeen() != 0) {
               out.writeLong(player.lastSeen());
          }
          if (look != null) {
               writeText(out, look.textures());
               writeText(out, look.signature());
               // The reader takes this byte as unsigned, so the gear count comes back in 0 to 255.
               out.writeByte(look.gear().size());
               for (final String item : look.gear()) {
                    out.writeUTF(item);
               }
          }
          if (mount != null) {
               out.writeUTF(mount.type());
               out.writeUTF(mount.nbt());
               out.writeDouble(mount.seatX());
               out.writeDouble(mount.seatY());
               out.writeDouble(mount.seatZ());
               out.writeFloat(mount.yaw());
               out.writeFloat(mount.riderYaw());
          }
     }

     private static void writeMob(DataOutputStream out, Encoder encoder, Mob mob) throws IOException {
          writeId(out, mob.id());
          out.writeDouble(mob.x());
          out.writeDouble(mob.y());
          out.writeDouble(mob.z());
          // The kind is read back with readShort, so only values from -32768 to 32767 come back
          // unchanged.
          out.writeShort(mob.kind());
          writeVarint(out, encoder.dimension(mob.dimension()));
          out.writeByte((mob.baby() ? 1 : 0) | (mob.extra() != null ? 2 : 0));
          out.writeInt(mob.variant());
          if (mob.extra() != null) {
               out.writeUTF(mob.extra());
          }
     }

     private static void warnCut(int count, String what) {
          // Once set, the flag stays set, so later cuts are not logged.
          if (warnedCut) {
               return;
          }
          warnedCut = true;
          LOGGER.warn("Living Horizon: {} {} left out of a message, which would have been larger than the game allows",
                    count, what);
     }

     private static List<String> readTable(DataInputStream in) throws IOException {
          final int count = readCount(in);
          final List<String> dimensions = new ArrayList<>(count);
          for (int i = 0; i < count; i++) {
               dimensions.add(in.readUTF());
          }
          return dimensions;
     }

     private static DataInputStream readRecord(DataInputStream in) throws IOException {
          return new DataInputStream(new ByteArrayInputStream(in.readNBytes(readCount(in))));
     }

     /// A count that cannot run past the end of the data, so a broken message fails early
     /// instead of allocating for it.
     private static int readCount(DataInputStream in) throws IOException {
          final int count = readVarint(in);
          // Every element takes at least one byte, so a count above the remaining bytes cannot be
          // right. A negative count, from a five-byte varint, is rejected here too.
          if (count < 0 || count > in.available()) {
               throw new EOFException("count past the end: " + count);
          }
          return count;
     }

     private static List<Player> readPlayers(DataInputStream in, List<String> dimensions) throws IOException {
          final int count = readCount(in);
          // The preallocation is capped, because the count comes from the data.
          final List<Player> players = new ArrayList<>(Math.min(count, 1024));
          for (int i = 0; i < count; i++) {
               // Each record is read from its own stream of exactly its declared length. Fields a
               // reader does not know are skipped with the rest of the record, and a short record
               // fails with EOF instead of reading into the next one.
               players.add(readPlayer(readRecord(in), dimensions));
          }
          return players;
     }

     private static Player readPlayer(DataInputStream in, List<String> dimensions) throws IOException {
          final String name = in.readUTF();
          final double x = in.readDouble();
          final double y = in.readDouble();
          final double z = in.readDouble();
          final float yaw = in.readFloat();
          final String dimension = dimensions.get(readVarint(in));
          final int flags = in.readUnsignedByte();
          final UUID vehicle = (flags & 4) != 0 ? readId(in) : null;
          final long lastSeen = (flags & 64) != 0 ? in.readLong() : 0;
          final Look look = (flags & 16) != 0 ? readLook(in) : null;
          final Mount mount = (flags & 8) != 0 ? readMount(in) : null;
          return new Player(name, x, y, z, yaw, dimension, (flags & 1) != 0, (flags & 2) != 0,
                    vehicle, mount, look, lastSeen, (flags & 32) != 0);
     }

     private static List<Mob> readMobs(DataInputStream in, List<String> dimensions) throws IOException {
          final int count = readCount(in);
          final List<Mob> mobs = new ArrayList<>(Math.min(count, 4096));
          for (int i = 0; i < count; i++) {
               final DataInputStream mob = readRecord(in);
               final UUID id = readId(mob);
               final double x = mob.readDouble();
               final double y = mob.readDouble();
               final double z = mob.readDouble();
               final int kind = mob.readShort();
               final String dimension = dimensions.get(readVarint(mob));
               final int flags = mob.readUnsignedByte();
               final int variant = mob.readInt();
               final String extra = (flags & 2) != 0 ? mob.readUTF() : null;
               mobs.add(new Mob(id, x, y, z, kind, dimension, (flags & 1) != 0, variant, extra));
          }
          return mobs;
     }

     private static Look readLook(DataInputStream in) throws IOException {
          final String textures = readText(in);
          final String signature = readText(in);
          final int slots = in.readUnsignedByte();
          final List<String> gear = new ArrayList<>(slots);
          for (int slot = 0; slot < slots; slot++) {
               gear.add(in.readUTF());
          }
          return new Look(textures, signature, gear);
     }

     private static Mount readMount(DataInputStream in) throws IOException {
          return new Mount(in.readUTF(), in.readUTF(), in.readDouble(), in.readDouble(), in.readDouble(),
                    in.readFloat(), in.readFloat());
     }

     private static @Nullable Decoded readLegacy(DataInputStream in) throws IOException {
          final byte kind = in.readByte();
          if (kind == PLAYERS) {
               return new Decoded(kind, readLegacyPlayers(in), null);
          }
          if (kind == OFFLINE) {
               return new Decoded(kind, readLegacyPlayers(in), null, Part.WHOLE);
          }
          if (kind != MOBS) {
               return null;
          }
          final String dimension = legacyDimension(in.readByte());
          final double x = in.readDouble();
          final double z = in.readDouble();
          final double radius = in.readDouble();
          final List<Mob> mobs = readLegacyMobs(in);
          // For an unknown dimension, the mobs are still read and an empty list with radius 0 is
          // returned.
          return dimension == null ? new Decoded(kind, null, new Mobs(List.of(), "", x, z, 0)) :
                    new Decoded(kind, null, new Mobs(mobs, dimension, x, z, radius));
     }

     private static List<Player> readLegacyPlayers(DataInputStream in) throws IOException {
          final int count = in.readInt();
          // A negative count gives an empty list, and the loop does not run.
          final List<Player> players = new ArrayList<>(Math.min(Math.max(count, 0), 1024));
          for (int i = 0; i < count; i++) {
               final String name = in.readUTF();
               final double x = in.readDouble();
               final double y = in.readDouble();
               final double z = in.readDouble();
               final float yaw = in.readFloat();
               // Every field is read even for an unknown dimension, so the stream stays in step.
               final String dimension = legacyDimension(in.readByte());
               // A signed read is fine here, since only bits 1 to 64 are tested.
               final int flags = in.readByte();
               final UUID vehicle = (flags & 4) != 0 ? readId(in) : null;
               final long lastSeen = (flags & 64) != 0 ? in.readLong() : 0;
               final Look look = (flags & 16) != 0 ? readLook(in) : null;
               final Mount mount = (flags & 8) != 0 ? readMount(in) : null;
               if (dimension != null) {
                    players.add(new Player(name, x, y, z, yaw, dimension, (flags & 1) != 0, (flags & 2) != 0,
                              vehicle, mount, look, lastSeen, (flags & 32) != 0));
               }
          }
          return players;
     }

     private static List<Mob> readLegacyMobs(DataInputStream in) throws IOException {
          final int count = in.readInt();
          final List<Mob> mobs = new ArrayList<>(Math.min(Math.max(count, 0), 4096));
          for (int i = 0; i < count; i++) {
               final UUID id = readId(in);
               final double x = in.readDouble();
               final double y = in.readDouble();
               final double z = in.readDouble();
               final int kind = in.readShort();
               final int flags = in.readByte();
               final int variant = in.readInt();
               final String extra = (flags & 32) != 0 ? in.readUTF() : null;
               // Legacy mob flags keep the dimension number in the low four bits, 16 for baby and
               // 32 for extra.
               final String dimension = legacyDimension(flags & 0x0F);
               if (dimension != null) {
                    mobs.add(new Mob(id, x, y, z, kind, dimension, (flags & 16) != 0, variant, extra));
               }
          }
          return mobs;
     }

     static @Nullable String legacyDimension(int code) {
          return code >= 0 && code < LEGACY_DIMENSIONS.size() ? LEGACY_DIMENSIONS.get(code) : null;
     }

     /// A string with a presence flag in front; one that is missing or too long is left out.
     private static void writeText(DataOutputStream out, @Nullable String text) throws IOException {
          // Under 16,000 chars, the modified UTF-8 is at most 15,999 × 3 + 2 = 47,999 bytes. That
          // stays below the 65,535 that writeUTF accepts, so it cannot throw here.
          final boolean kept = text != null && text.length() < 16_000;
          out.writeBoolean(kept);
          if (kept) {
               out.writeUTF(text);
          }
     }

     private static @Nullable String readText(DataInputStream in) throws IOException {
          return in.readBoolean() ? in.readUTF() : null;
     }

     private static void writeId(DataOutputStream out, UUID id) throws IOException {
          out.writeLong(id.getMostSignificantBits());
          out.writeLong(id.getLeastSignificantBits());
     }

     private static UUID readId(DataInputStream in) throws IOException {
          return new UUID(in.readLong(), in.readLong());
     }

     /// An int in fewer bytes: typical numbers are very small, and so is what it costs then.
     private static void writeVarint(OutputStream out, int value) throws IOException {
          // Seven bits go out per byte, low bits first, with the high bit set while more follow.
          // For example, 300 is written as 0xAC 0x02, and a negative int always takes five bytes.
          while ((value & ~0x7F) != 0) {
               out.write(value & 0x7F | 0x80);
               value >>>= 7;
          }
          out.write(value);
     }

     private static int readVarint(DataInputStream in) throws IOException {
          int value = 0;
          int shift = 0;
          int b;
          do {
               // A sixth byte is refused, since an int never needs more than five.
               if (shift >= 35) {
                    throw new IOException("number too long");
               }
               b = in.readUnsignedByte();
               // The fifth byte's bits above the 32nd are shifted out. A fifth byte with bit 3 set
               // yields a negative int.
               value |= (b & 0x7F) << shift;
               shift += 7;
          } while ((b & 0x80) != 0);
          return value;
     }

     private static int varintSize(int value) {
          int bytes = 1;
          // This must count exactly the bytes writeVarint writes: 127 takes 1 byte, 128 takes 2
          // and a negative value takes 5.
          while ((value & ~0x7F) != 0) {
               bytes++;
               value >>>= 7;
          }
          return bytes;
     }

     /// The bytes writeUTF writes for a string, length prefix included.
     private static int utfLength(String text) {
          int bytes = 2;
          for (int i = 0; i < text.length(); i++) {
               final char c = text.charAt(i);
               // Modified UTF-8 writes the char 0 in two bytes, which is why the one-byte range
               // starts at 1.
               bytes += c >= 1 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
          }
          return bytes;
     }

     private static int intAt(byte[] data, int at) {
          // This is big-endian, matching DataOutputStream.writeInt.
          return (data[at] & 0xFF) << 24
                    | (data[at + 1] & 0xFF) << 16
                    | (data[at + 2] & 0xFF) << 8
                    | data[at + 3] & 0xFF;
     }
}
