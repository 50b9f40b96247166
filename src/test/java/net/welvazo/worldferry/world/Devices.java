package net.welvazo.worldferry.world;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.welvazo.worldferry.WorldFerry;
import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.DeviceKeys;
import net.welvazo.worldferry.device.TrustStore;
import net.welvazo.worldferry.discovery.DiscoveryPayload;
import net.welvazo.worldferry.discovery.DiscoveryService;
import net.welvazo.worldferry.discovery.Peer;
import net.welvazo.worldferry.net.ControlServer;
import net.welvazo.worldferry.net.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import standin.StandInClient;

/**
 * Two devices of one account in one test JVM: this one, booted by the stand-in client with the mod as
 * the game loads it, and the other one, a WorldSyncManager behind a ControlServer on 127.0.0.1 whose
 * threads see their own Minecraft. Discovery is never started: the other device is made visible by
 * handing its beacon to this device's peer registry, as the discovery listener does.
 */
public final class Devices implements AutoCloseable {
	public final Minecraft client;
	public final WorldSyncManager manager;
	public final Minecraft otherClient;
	public final WorldSyncManager other;
	public final DeviceIdentity otherIdentity;
	public final ControlServer otherServer;

	private Devices(Minecraft client, Minecraft otherClient, WorldSyncManager other, DeviceIdentity otherIdentity,
					ControlServer otherServer) {
		this.client = client;
		this.manager = WorldFerry.syncManager();
		this.otherClient = otherClient;
		this.other = other;
		this.otherIdentity = otherIdentity;
		this.otherServer = otherServer;
	}

	public static Devices start(Path dir) throws Exception {
		// The other device first: the Minecraft built last is the game's own, and the other device's
		// server threads keep theirs.
		Path otherHome = dir.resolve("desktop");
		Files.createDirectories(otherHome.resolve("saves"));
		Minecraft otherClient = new Minecraft(otherHome, new User("Player"));
		DeviceIdentity otherIdentity = new DeviceIdentity("desktop", DeviceKeys.generate());
		Path otherConfig = Files.createDirectories(otherHome.resolve("config/worldferry"));
		TrustStore otherTrust = new TrustStore(otherConfig.resolve("trusted.json"));
		CompletableFuture<Object[]> built = new CompletableFuture<>();
		Thread thread = new Thread(() -> {
			otherClient.bindToThread();
			WorldSyncManager other = new WorldSyncManager(otherIdentity, otherTrust, otherConfig);
			ControlServer server = new ControlServer(otherIdentity, otherTrust, new WorldFerryBackend(other), 0);
			server.start();
			built.complete(new Object[]{other, server});
		});
		thread.start();
		Object[] parts = built.get();
		Minecraft client = StandInClient.boot(dir.resolve("laptop"), "Player");
		return new Devices(client, otherClient, (WorldSyncManager) parts[0], otherIdentity, (ControlServer) parts[1]);
	}

	/** The other device's beacon as this device decodes it. */
	public Peer otherPeer() {
		DiscoveryPayload payload = new DiscoveryPayload(otherIdentity.deviceId(), otherIdentity.deviceName(),
				"1.0.0", otherClient.getUser().getProfileId(), DeviceKeys.encodePublic(otherIdentity.publicKey()),
				otherServer.port());
		return new Peer(payload, InetAddress.getLoopbackAddress(), System.nanoTime());
	}

	/** A beacon from the other device reaches this one's registry. */
	public void showOther() throws ReflectiveOperationException {
		Field field = WorldSyncManager.class.getDeclaredField("discovery");
		field.setAccessible(true);
		((DiscoveryService) field.get(manager)).peers().update(otherPeer());
	}

	/** Both devices trust each other, as after pairing. */
	public void pair() {
		DeviceIdentity self = manager.identity();
		manager.trustStore().trust(otherIdentity.deviceId(), otherIdentity.deviceName(),
				DeviceKeys.encodePublic(otherIdentity.publicKey()));
		other.trustStore().trust(self.deviceId(), self.deviceName(), DeviceKeys.encodePublic(self.publicKey()));
	}

	/** Rebuilds this device's snapshot and waits for it, ticking the client meanwhile. */
	public WorldSyncManager.Snapshot refresh() {
		int before = manager.revision();
		manager.refreshNow();
		tickUntil(() -> manager.revision() > before && !manager.isBusy());
		return manager.snapshot();
	}

	/** Ticks the client, as the game does 20 times a second, until the condition holds (10 s at most). */
	public void tickUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
			client.tick();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		client.tick();
	}

	/** A world folder as the game writes it: level.dat (gzip NBT) and a region file. */
	public static Path world(Path saves, String id, long lastPlayed, String regionContent) throws IOException {
		Path dir = Files.createDirectories(saves.resolve(id).resolve("region")).getParent();
		CompoundTag version = new CompoundTag();
		version.putString("Name", GameVersion.current());
		CompoundTag data = new CompoundTag();
		data.putString("LevelName", id);
		data.putLong("LastPlayed", lastPlayed);
		data.put("Version", version);
		CompoundTag root = new CompoundTag();
		root.put("Data", data);
		NbtIo.writeCompressed(root, dir.resolve("level.dat"));
		Files.writeString(dir.resolve("region/r.0.0.mca"), regionContent);
		return dir;
	}

	/** servers.dat (plain NBT) with these name/ip pairs. */
	public static void servers(Path file, String... nameIp) throws IOException {
		ListTag list = new ListTag();
		for (int i = 0; i < nameIp.length; i += 2) {
			CompoundTag server = new CompoundTag();
			server.putString("name", nameIp[i]);
			server.putString("ip", nameIp[i + 1]);
			list.add(server);
		}
		CompoundTag root = new CompoundTag();
		root.put("servers", list);
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
			NbtIo.write(root, out);
		}
	}

	/** Rebuilds the screen on show as the game does: its widgets cleared, init run again. */
	public void rebuildScreen() throws ReflectiveOperationException {
		Screen screen = client.gui.screen();
		screen.children().clear();
		Method init = Screen.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(screen);
	}

	public Path saves() {
		return client.getLevelSource().getBaseDir();
	}

	public Path otherSaves() {
		return otherClient.getLevelSource().getBaseDir();
	}

	@Override
	public void close() {
		otherServer.close();
	}
}
