/*
 * Turns accelerometer readings into shake events. Each reading from either accelerometer type is
 * marked as above or below the acceleration threshold. It is then appended to a time-ordered
 * sample queue, and older samples are dropped from that queue once enough are held. When the queue
 * spans at least minWindowSize and about three quarters of its samples are above the threshold,
 * the queue is emptied and the listener hears of one shake. start registers with the sensor
 * collector for the sensors named by the configured interaction rule, and stop releases them and
 * drops the listener. Queue nodes are reused through a free list.
 */
package com.obleno.sdk.interactiveAds.detectors;

import android.hardware.SensorEvent;

import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionDetails;
import com.obleno.sdk.csapi.adinfo.vo.interactive.MethodEvent;
import com.obleno.sdk.data.sensors.SensorCollector;
import com.obleno.sdk.data.sensors.SensorListener;
import com.obleno.sdk.sensors.InteractionRule;
import com.obleno.sdk.sensors.SensorType;

public class SensorShakeDetector implements SensorListener, ShakeDetector
{

	/**
	 * Its method's interaction type picks the InteractionRule whose sensors start registers and
	 * stop releases.
	 */
	private InteractionDetails adInfo;

	private ShakeDetectorListener listener;

	private ShakeDetectorSettings
	settings;

	private final ShakeWindow
	window;

	/**
	 * When null, start registers nothing, so no readings ever arrive.
	 */
	SensorCollector collector;

	public SensorShakeDetector(SensorCollector      collector, final InteractionDetails adInfo,
							  ShakeDetectorSettings settings)
	{
		this.collector = collector;
		this.adInfo = adInfo;
		this.settings = settings;
		// The window keeps the same settings object, so later changes to its public fields affect
		// eviction and the shake test.
		window = new ShakeWindow(settings);
	}

	// Whether the squared acceleration magnitude exceeds the squared threshold
	private boolean
	exceedsThreshold(SensorEvent event)
	{
		float[] axes = event.values;
		// Comparing squares avoids a square root. With threshold 15 the bound is 225, so a reading
		// of (10, 10, 5) sums to exactly 225 and does not count; only the first three values are
		// read.
		return (
				(axes[0]*axes[0]) +
						(axes[1]*axes[1]) +
						(axes[2]*axes[2])
		) > (
				settings.accelerationThreshold *
						settings.accelerationThreshold
		);
	}

	@Override
	public void start() {

		MethodEvent methodEvent = adInfo.getMethod();
		InteractionRule rule = SdkConfig.getInstance().getInteractionRule(methodEvent.getInteractionType());
		if (collector != null) {
			collector.register(rule.getSensors(), this);
		}
	}
	

	@Override
	public void onAccuracyChanged(SensorType sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorType type, SensorEvent event) {
		// Readings from any other sensor type are ignored.
		if( type == SensorType.ACCELEROMETER || type == SensorType.LINEAR_ACCELEROMETER) {
			boolean exceeds = exceedsThreshold(event);
			// Sensor timestamps are nanoseconds, the same unit as the settings' window sizes.
			long timestamp = event.timestamp;

			window.add(timestamp, exceeds);

			if (window.isShaking()) {
				// Clearing before notifying means the next shake needs a freshly filled window, so
				// one long shake does not fire on every later reading.
				window.clear();
				if (listener != null) {
					listener.onShakeDetected(this);
				}
			}
		}
	}

	@Override
	public void setListener(ShakeDetectorListener listener) {
		this.listener = listener;
	}

	@Override
	public void stop() {

		MethodEvent methodEvent = adInfo.getMethod();
		InteractionRule rule = SdkConfig.getInstance().getInteractionRule(methodEvent.getInteractionType());

		// The rule is looked up the same way as in start, so the same sensors are stopped.
		collector.stop(rule.getSensors());
		collector.unregister(this);
		listener = null;
	}

	@Override
	public InteractionDetails getAdInfo() {
		return adInfo;
	}



	/**
	 * A LIFO free list linked through Sample.next: obtain pops a node or allocates one when the
	 * list is empty, and recycle pushes one back.
	 */
	static class EntryPool {

		private Sample
		head;

		Sample
		obtain()
		{
			Sample
			entry;

			if( head == null )
				entry = new Sample();
			else
			{
				entry = head;
				head = entry.next;
			}
			return entry;
		}

		void
		recycle(Sample entry)
		{
			// A recycled node keeps its old timestamp and flag; add overwrites all three fields
			// before use.
			entry.next = head;
			head = entry;
		}

	} // EntryPool

	static class Sample {

		long timestamp;
		boolean exceeded;
		Sample next;

	} // Sample

	/**
	 * A singly linked FIFO from head (oldest) to tail (newest), with count and shakeCount kept in
	 * step on every add, eviction and clear.
	 */
	static class ShakeWindow {

		ShakeDetectorSettings settings;

		public ShakeWindow(ShakeDetectorSettings settings)
		{
			this.settings = settings;
		}

		/**
		 * Returns every node to the pool and zeroes both counters.
		 */
		void clear()
		{
			while( head != null )
			{
				Sample entry = head;
				head = head.next;
				pool.recycle(entry);
			}
			tail = null;
			count = 0;
			shakeCount = 0;
		}

		void evictExpired(long now)
		{
			// Eviction runs only while count is at least minQueueSize, so with the default of 4
			// the queue keeps at least 3 samples however old they are.
			while( count >= settings.minQueueSize )
			{
				Sample entry = head;
				if( entry == null || now - entry.timestamp <= 0 )
					break;  // Done; all the remaining samples are young enough to keep.
				// Decrementing here keeps shakeCount equal to the number of flagged samples still
				// queued.
				if( entry.exceeded )
					--shakeCount;
				--count;
				head = entry.next;
				// An emptied queue must also clear tail, or add would link the new node onto a
				// recycled one.
				if( head == null )
					tail = null;
				pool.recycle(entry);
			}
		}

		void add(long timestamp, boolean exceeded)
		{
			// Remove any too-old samples from the beginning of the queue
			evictExpired(timestamp - settings.maxWindowSize);

			// Add this new observation to the end of the queue
			Sample
			entry = pool.obtain();
			entry.timestamp = timestamp;
			entry.exceeded = exceeded;
			// A pooled node may still point into the free list, so next is reset before it becomes
			// the tail.
			entry.next = null;
			if( tail != null )
				tail.next = entry;
			tail = entry;
			if( head == null )
				head = entry;

			// Bookkeeping for shake metadata
			++count;
			if( exceeded )
				++shakeCount;
		}

		boolean isShaking()
		{
			// The ratio uses shifts: with count 4 it needs 2+1=3 flagged samples, with 5 it needs
			// 3, and with 8 it needs 4+2=6.
			return
					tail != null &&
							head != null &&
							(tail.timestamp - head.timestamp) >= settings.minWindowSize &&
							shakeCount >= (count>>1)+(count>>2);
		}

		private final EntryPool pool = new EntryPool();

		private Sample
				head,
				tail;

		private int
				count,      // total number of samples in this shake window
				shakeCount; // number of positive samples in this shake window

	}

}
