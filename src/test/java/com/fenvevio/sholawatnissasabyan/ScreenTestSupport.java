package com.fenvevio.sholawatnissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * For the screens' tests: opens a screen as the launcher does, stands in for the device's decoder,
 * and runs the services that the screen binds and starts, as the system would.
 */
final class ScreenTestSupport
{
	/** Every track decodes as this long, as a device's decoder would tell */
	static final int TRACK_MS = 300;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
	final AudioService audioService;
	private final Map<Class<?>, Service> started = new HashMap<>();

	ScreenTestSupport()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// One binder serves every bind by default, so the cache service's is given for its own intent
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.fenvevio.sholawatnissasabyan.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		// The playback service binds the cache service as it is created
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
		started.put(AudioService.class, audioService);
		started.put(AudioCacheService.class, cacheService);
	}

	/** Taps the screen's entry in the launcher and opens the activity that it starts. */
	<T extends Activity> ActivityController<T> open(Class<T> screen)
	{
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getName());
		ListView list = (ListView) launcher.findViewById(R.id.activity_000_list);
		list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
		ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		idle();
		return controller;
	}

	/** A decoder knows a track by its bytes, not by the descriptor it is handed: a key for DataSource. */
	static String content(FileDescriptor fd, long offset)
	{
		try
		{
			FileChannel channel = new FileInputStream(fd).getChannel();
			ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - offset));
			channel.read(bytes, offset);
			return "bytes:" + Arrays.hashCode(bytes.array());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** Runs posted work and delivered broadcasts. */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands every intent started since the last call to its service, then idles. */
	void runStartedServices() throws Exception
	{
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service service = started.get(type);
			if (service == null)
				started.put(type, service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get());
			if (service instanceof IntentService)
			{
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			else
				service.onStartCommand(intent, 0, 1);
			idle();
		}
	}
}
