package com.milerel.kclientlibv40;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.SystemClock;

import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The phone's sensors, started and read by scripts.
 * <p>
 * The status methods return "" when the sensor can be used, otherwise the error text the script
 * reports. A start method registers a listener for one sensor, replacing any earlier one of the
 * same type, and returns "" or an error text. The text parameters of the start methods are the
 * names of the script targets (VAR(n), CTRL(n), ...) that receive the readings. After each
 * reading is written, the sensor's event A_(n) runs, n being the script's sensor number
 * (1 accelerometer ... 11 pedometer); a new event is not started while the previous one runs.
 */
public class SyncTask
{
	/** The sensors a script can ask for; the script numbers them 1 to 11 in this order. */
	public enum SensorType
	{
		/**
		 * UNDEFINED must stay first. Ordinals are the script numbers used by sensorTypeOf and by
		 * the event name A_(n).
		 */
		UNDEFINED,
		Accelerometer,
		Gyroscope,
		Magnetic,
		Orientation,
		Proximity,
		AmbientTemperature,
		Light,
		AtmosphericPressure,
		RelativeHumidity,
		Activity,
		Pedometer
	}

	private static final String ACTIVITY_RECOGNITION = "android.permission.ACTIVITY_RECOGNITION";

	/** Minimum time between two shakes counted by the accelerometer, in ms. */
	private static final long SHAKE_GAP_MS = 500;

	/**
	 * start, startActivity and unregister use this field directly. It is filled by
	 * sensorManager(), which every status check calls, so each start must come after its status
	 * check.
	 */
	private SensorManager sensorManager = null;
	/**
	 * Holds at most one reader per type. Changed only inside methods synchronized on this object.
	 */
	private final EnumMap<SensorType, Reader> readers = new EnumMap<SensorType, Reader>(SensorType.class);

	/** Maps the script's sensor number to its type; unknown numbers give UNDEFINED. */
	static SensorType sensorTypeOf(int code)
	{
		SensorType[] types = SensorType.values();
		// Example: 3 gives Magnetic; 0 or 12 give UNDEFINED.
		if (code >= 1 && code < types.length)
			return types[code];
		return SensorType.UNDEFINED;
	}

	// ---------------------------------------------------------------- availability

	public String accelerometerStatus()
	{
		return status(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
	}

	public String gyroscopeStatus()
	{
		return status(Sensor.TYPE_GYROSCOPE, "Gyroscope");
	}

	public String magneticStatus()
	{
		return status(Sensor.TYPE_MAGNETIC_FIELD, "Magnetic field sensor");
	}

	/** Orientation comes from the rotation vector, or else from accelerometer and magnetic field. */
	public String orientationStatus()
	{
		SensorManager sm = sensorManager();
		if (sm == null)
			return "Sensor service not available!";
		if (sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)
			return "";
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)
			return "";
		return "Orientation sensor not available on this device!";
	}

	public String proximityStatus()
	{
		return status(Sensor.TYPE_PROXIMITY, "Proximity sensor");
	}

	public String ambientTemperatureStatus()
	{
		return status(Sensor.TYPE_AMBIENT_TEMPERATURE, "Ambient temperature sensor");
	}

	public String lightStatus()
	{
		return status(Sensor.TYPE_LIGHT, "Light sensor");
	}

	public String pressureStatus()
	{
		return status(Sensor.TYPE_PRESSURE, "Pressure sensor");
	}

	public String humidityStatus()
	{
		return status(Sensor.TYPE_RELATIVE_HUMIDITY, "Humidity sensor");
	}

	/** Activity is the significant-motion sensor (API 18). */
	public String activityStatus()
	{
		// The trigger sensor API exists only from API 18.
		if (Build.VERSION.SDK_INT < 18)
			return "Activity sensor not available on this Android version!";
		return status(Sensor.TYPE_SIGNIFICANT_MOTION, "Activity sensor");
	}

	/** The pedometer is the step counter (API 19). */
	public String pedometerStatus()
	{
		if (Build.VERSION.SDK_INT < 19)
			return "Pedometer not available on this Android version!";
		return status(Sensor.TYPE_STEP_COUNTER, "Pedometer");
	}

	// ---------------------------------------------------------------- start

	/**
	 * Starts (enabled) or stops the accelerometer. Targets: x, y and z in m/s2, the total
	 * acceleration in g, "1" when the reading is a shake (else "0") and the number of shakes.
	 * A shake is a total of at least shakeThreshold g (no shake detection when it is 0 or less);
	 * it is delivered at once, whatever the interval.
	 */
	public String startAccelerometer(CMyFormDlg form, int interval, boolean enabled, double shakeThreshold,
			String xTarget, String yTarget, String zTarget, String forceTarget, String shakeTarget, String shakeCountTarget)
	{
		if (!enabled)
			return stop(SensorType.Accelerometer);
		String err = accelerometerStatus();
		if (!err.equals(""))
			return err;
		Reader r = new Reader(SensorType.Accelerometer, form, interval,
				new String[] { xTarget, yTarget, zTarget, forceTarget, shakeTarget, shakeCountTarget });
		// The threshold is set before registration, so the first reading already uses it.
		r.shakeThreshold = shakeThreshold;
		return start(r, Sensor.TYPE_ACCELEROMETER, "accelerometer");
	}

	/** Starts (enabled) or stops the gyroscope. Targets: rotation rate around x, y and z in rad/s. */
	public String startGyroscope(CMyFormDlg form, int interval, boolean enabled, String xTarget, String yTarget, String zTarget)
	{
		if (!enabled)
			return stop(SensorType.Gyroscope);
		String err = gyroscopeStatus();
		if (!err.equals(""))
			return err;
		return start(new Reader(SensorType.Gyroscope, form, interval, new String[] { xTarget, yTarget, zTarget }),
				Sensor.TYPE_GYROSCOPE, "gyroscope");
	}

	/** Starts (enabled) or stops the magnetic field sensor. Targets: field along x, y and z in uT. */
	public String startMagnetic(CMyFormDlg form, int interval, boolean enabled, String xTarget, String yTarget, String zTarget)
	{
		if (!enabled)
			return stop(SensorType.Magnetic);
		String err = magneticStatus();
		if (!err.equals(""))
			return err;
		return start(new Reader(SensorType.Magnetic, form, interval, new String[] { xTarget, yTarget, zTarget }),
				Sensor.TYPE_MAGNETIC_FIELD, "magnetic field sensor");
	}

	/** Starts (enabled) or stops the orientation. Targets: azimuth, pitch and roll in degrees. */
	public String startOrientation(CMyFormDlg form, int interval, boolean enabled, String azimuthTarget, String pitchTarget,
			String rollTarget)
	{
		if (!enabled)
			return stop(SensorType.Orientation);
		String err = orientationStatus();
		if (!err.equals(""))
			return err;
		Reader r = new Reader(SensorType.Orientation, form, interval, new String[] { azimuthTarget, pitchTarget, rollTarget });
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)
			return start(r, Sensor.TYPE_ROTATION_VECTOR, "orientation sensor");
		// Without a rotation vector the orientation is computed from gravity and magnetic field.
		r.gravity = new float[3];
		r.geomagnetic = new float[3];
		return start(r, new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }, "orientation sensor");
	}

	/** Starts the proximity sensor. Target: the distance in cm. */
	public String startProximity(CMyFormDlg form, int interval, String distanceTarget)
	{
		// These sensors have no stop call; a new start replaces the earlier reader.
		return startSingle(SensorType.Proximity, proximityStatus(), Sensor.TYPE_PROXIMITY, "proximity sensor", form,
				interval, distanceTarget);
	}

	/** Starts the ambient temperature sensor. Target: the temperature in degrees Celsius. */
	public String startAmbientTemperature(CMyFormDlg form, int interval, String temperatureTarget)
	{
		return startSingle(SensorType.AmbientTemperature, ambientTemperatureStatus(), Sensor.TYPE_AMBIENT_TEMPERATURE,
				"ambient temperature sensor", form, interval, temperatureTarget);
	}

	/** Starts the light sensor. Target: the illuminance in lux. */
	public String startLight(CMyFormDlg form, int interval, String lightTarget)
	{
		return startSingle(SensorType.Light, lightStatus(), Sensor.TYPE_LIGHT, "light sensor", form, interval, lightTarget);
	}

	/** Starts the pressure sensor. Target: the atmospheric pressure in hPa. */
	public String startPressure(CMyFormDlg form, int interval, String pressureTarget)
	{
		return startSingle(SensorType.AtmosphericPressure, pressureStatus(), Sensor.TYPE_PRESSURE, "pressure sensor", form,
				interval, pressureTarget);
	}

	/** Starts the humidity sensor. Target: the relative humidity in percent. */
	public String startHumidity(CMyFormDlg form, int interval, String humidityTarget)
	{
		return startSingle(SensorType.RelativeHumidity, humidityStatus(), Sensor.TYPE_RELATIVE_HUMIDITY, "humidity sensor",
				form, interval, humidityTarget);
	}

	/**
	 * Starts the activity (significant motion) sensor, which fires when the user starts walking,
	 * running or riding. Targets: the number of motions detected since the start, and the seconds
	 * since the previous one (0 for the first).
	 */
	public String startActivity(CMyFormDlg form, int interval, String countTarget, String secondsTarget)
	{
		String err = activityStatus();
		if (!err.equals(""))
			return err;
		// Synchronized like start and stop, so the replace and the put cannot interleave with
		// them.
		synchronized (this) {
			stop(SensorType.Activity);
			final Reader r = new Reader(SensorType.Activity, form, interval, new String[] { countTarget, secondsTarget });
			final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
			// The sensor disarms itself after each trigger, so the listener arms it again.
			r.trigger = new TriggerEventListener()
			{
				@Override
				public void onTrigger(TriggerEvent event)
				{
					// Triggers after a stop are ignored, and the sensor is not armed again.
					if (!r.active)
						return;
					long now = SystemClock.elapsedRealtime();
					r.count++;
					// Example: triggers at 10000 ms and 12500 ms give 2.5 s. The first trigger
					// gives 0.
					double seconds = (r.lastTrigger == 0) ? 0 : (now - r.lastTrigger) / 1000.0;
					r.lastTrigger = now;
					r.deliver(new String[] { CUtil.intToText(r.count), CUtil.DoubleToString(seconds, 15, 3) }, true);
					sensorManager.requestTriggerSensor(this, sensor);
				}
			};
			// On failure nothing is stored; the earlier reader is already stopped.
			if (!sensorManager.requestTriggerSensor(r.trigger, sensor))
				return "Error starting the activity sensor!";
			r.sensors = new Sensor[] { sensor };
			readers.put(SensorType.Activity, r);
		}
		return "";
	}

	/**
	 * Starts the pedometer (step counter). Target: the steps walked since the start. From Android
	 * 10 on, the user is asked for the physical activity permission first.
	 */
	public String startPedometer(CMyFormDlg form, int interval, String stepsTarget)
	{
		String err = pedometerStatus();
		if (!err.equals(""))
			return err;
		// Without a form the permission is not asked for.
		if (Build.VERSION.SDK_INT >= 29 && form != null && !form.ensurePermission(ACTIVITY_RECOGNITION))
			return "User did not give permission to access the physical activity!";
		return start(new Reader(SensorType.Pedometer, form, interval, new String[] { stepsTarget }), Sensor.TYPE_STEP_COUNTER,
				"pedometer");
	}

	// ---------------------------------------------------------------- internals

	private SensorManager sensorManager()
	{
		if (sensorManager == null && CDadosCarregados.appContext != null)
			sensorManager = (SensorManager) CDadosCarregados.appContext.getSystemService(Context.SENSOR_SERVICE);
		return sensorManager;
	}

	private String status(int sensorType, String name)
	{
		SensorManager sm = sensorManager();
		if (sm == null)
			return "Sensor service not available!";
		if (sm.getDefaultSensor(sensorType) == null)
			return name + " not available on this device!";
		return "";
	}

	private String startSingle(SensorType type, String status, int sensorType, String name, CMyFormDlg form, int interval,
			String target)
	{
		if (!status.equals(""))
			return status;
		return start(new Reader(type, form, interval, new String[] { target }), sensorType, name);
	}

	private String start(Reader r, int sensorType, String name)
	{
		return start(r, new int[] { sensorType }, name);
	}

	/** Registers the reader for the given sensors, replacing the earlier reader of its type. */
	private synchronized String start(Reader r, int[] sensorTypes, String name)
	{
		// The earlier reader is stopped first, so two readers of one type never run together.
		stop(r.type);
		// Intervals up to 3 ms would be read as the SENSOR_DELAY_ constants, so they mean "normal".
		int period = (r.interval > 3) ? (int) Math.min(r.interval * 1000L, Integer.MAX_VALUE) : SensorManager.SENSOR_DELAY_NORMAL;
		r.sensors = new Sensor[sensorTypes.length];
		for (int i = 0; i < sensorTypes.length; i++) {
			r.sensors[i] = sensorManager.getDefaultSensor(sensorTypes[i]);
			if (r.sensors[i] == null || !sensorManager.registerListener(r, r.sensors[i], period)) {
				// unregisterListener(this) also removes sensors registered earlier in this loop,
				// and the reader is not stored.
				r.unregister();
				return "Error starting the " + name + "!";
			}
		}
		readers.put(r.type, r);
		return "";
	}

	/** Stops the sensor of the given type, if it runs; returns "". */
	private synchronized String stop(SensorType type)
	{
		Reader r = readers.remove(type);
		if (r != null)
			r.unregister();
		return "";
	}

	/** One started sensor: turns its readings into target values and raises its event. */
	private class Reader implements SensorEventListener
	{
		final SensorType type;
		final CMyFormDlg form;
		final long interval;
		final String[] targets;
		/**
		 * Lets at most one A_(n) job run at a time for this reader.
		 */
		final AtomicBoolean eventRunning = new AtomicBoolean(false);
		/**
		 * Volatile because unregister can run on another thread. Callbacks already queued see
		 * false and return.
		 */
		volatile boolean active = true;
		Sensor[] sensors = null;
		/**
		 * 0 means nothing has been delivered yet, so the first reading always passes.
		 */
		long lastDelivery = 0;

		// accelerometer
		double shakeThreshold = 0;
		int shakes = 0;
		long lastShake = 0;
		// orientation without rotation vector
		float[] gravity = null;
		float[] geomagnetic = null;
		boolean hasGravity = false;
		boolean hasGeomagnetic = false;
		// pedometer
		float firstSteps = -1;
		// activity
		TriggerEventListener trigger = null;
		int count = 0;
		long lastTrigger = 0;

		Reader(SensorType type, CMyFormDlg form, int interval, String[] targets)
		{
			this.type = type;
			this.form = form;
			// A negative interval becomes 0, which delivers every reading.
			this.interval = Math.max(interval, 0);
			this.targets = targets;
		}

		void unregister()
		{
			// Cleared before unregistering, so a racing callback does nothing. Trigger readers
			// cancel their trigger; others drop every sensor of this listener.
			active = false;
			if (trigger != null && sensors != null && sensors.length > 0 && sensors[0] != null)
				sensorManager.cancelTriggerSensor(trigger, sensors[0]);
			else
				sensorManager.unregisterListener(this);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (!active)
				return;
			float[] v = event.values;
			switch (type) {
			case Accelerometer: {
				// Example: at rest (0, 0, 9.81) gives 1.0 g.
				double force = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) / SensorManager.GRAVITY_EARTH;
				boolean shake = false;
				long now = SystemClock.elapsedRealtime();
				// Peaks less than 500 ms after the last counted shake are not counted.
				if (shakeThreshold > 0 && force >= shakeThreshold && now - lastShake >= SHAKE_GAP_MS) {
					shake = true;
					shakes++;
					lastShake = now;
				}
				deliver(new String[] { number(v[0]), number(v[1]), number(v[2]), number(force), shake ? "1" : "0",
						CUtil.intToText(shakes) }, shake);
				break;
			}
			case Gyroscope:
			case Magnetic:
				deliver(new String[] { number(v[0]), number(v[1]), number(v[2]) }, false);
				break;
			case Orientation: {
				float[] rotation = new float[9];
				if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
					SensorManager.getRotationMatrixFromVector(rotation, v);
				} else {
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						System.arraycopy(v, 0, gravity, 0, 3);
						hasGravity = true;
					} else {
						System.arraycopy(v, 0, geomagnetic, 0, 3);
						hasGeomagnetic = true;
					}
					// Nothing is delivered until both readings have arrived, or while the rotation
					// matrix cannot be computed.
					if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
						return;
				}
				float[] angles = new float[3];
				SensorManager.getOrientation(rotation, angles);
				double azimuth = Math.toDegrees(angles[0]);
				// Moves azimuth into 0 to 360, e.g. -90 becomes 270.
				if (azimuth < 0)
					azimuth += 360;
				deliver(new String[] { number(azimuth), number(Math.toDegrees(angles[1])), number(Math.toDegrees(angles[2])) },
						false);
				break;
			}
			// firstSteps below 0 means there is no base yet. Example: a first reading of 5230 and
			// a later one of 5275 give 45.
			case Pedometer:
				// The counter counts from the last reboot; the first reading is the base.
				if (firstSteps < 0)
					firstSteps = v[0];
				deliver(new String[] { CUtil.intToText((int) (v[0] - firstSteps)) }, false);
				break;
			default:
				// Proximity, temperature, light, pressure and humidity deliver only their first
				// value.
				deliver(new String[] { number(v[0]) }, false);
				break;
			}
		}

		/**
		 * Writes the values to the targets, at most once per interval unless forced, then starts
		 * the sensor's event unless the previous one still runs. Runs on the UI thread.
		 */
		void deliver(String[] values, boolean force)
		{
			long now = SystemClock.elapsedRealtime();
			// Example with interval 1000: readings at 0, 400 and 1100 ms deliver the first and the
			// last. Skipped readings are dropped, though shakes are still counted.
			if (!force && interval > 0 && lastDelivery != 0 && now - lastDelivery < interval)
				return;
			lastDelivery = now;

			CMyFormDlg target = form;
			// If the reader's form is gone or finishing, the readings go to the current form.
			if (target == null || target.finishing)
				target = CDadosCarregados.currentForm;
			if (target == null)
				return;
			// Targets and values are paired up to the shorter of the two.
			for (int i = 0; i < targets.length && i < values.length; i++)
				target.SetTarget(targets[i], values[i], true, false, null);

			// compareAndSet claims the flag, so an event arriving while one runs is skipped.
			if (CDadosCarregados.currentForm == null || !eventRunning.compareAndSet(false, true))
				return;
			String job = "A_(" + CUtil.intToText(type.ordinal()) + ")";
			CMyFormDlg handler = CMyFormDlg.findFormByName(job);
			if (handler == null) {
				// The flag is released so that later readings can try again.
				eventRunning.set(false);
				return;
			}
			ScriptCommands sc = new ScriptCommands(handler.uiHandler, handler);
			sc.running = false;
			sc.runWithCallback(handler.formId, -2, job, new UiAction()
			{
				@Override
				public void run()
				{
					// eventRunning stays set until this callback runs.
					eventRunning.set(false);
				}
			});
		}
	}

	private static String number(double d)
	{
		// Six decimals in a width of 15.
		return CUtil.DoubleToString(d, 15, 6);
	}
}
