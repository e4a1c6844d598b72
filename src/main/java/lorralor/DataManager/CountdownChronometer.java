/*
 * Shows a countdown to a wall-clock deadline in a Chronometer view and re-renders it once a second
 * while the view is both started and visible. start, stop, setStarted and the window callbacks all
 * feed updateRunning. On each change of the started-and-visible state, updateRunning either
 * renders and schedules the first tick message or cancels pending ones, and the handler then
 * re-renders and reschedules itself until no whole seconds remain. updateText turns the remaining
 * time into text through formatRemainingTime, optionally wraps it in the setFormat pattern, and
 * reports whether the countdown is still running, which decides between the tick and complete
 * listeners.
 */
package lorralor.DataManager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

public class CountdownChronometer extends Chronometer {

	/**
	 * Deadline in System.currentTimeMillis terms, not elapsed realtime; remaining time is always
	 * mBase minus the current wall clock.
	 */
	private long mBase;
	/**
	 * Set from window visibility; ticking needs both this and mStarted.
	 */
	private boolean mVisible;
	private boolean mStarted;
	/**
	 * Whether tick messages are currently scheduled; updateRunning compares the desired state to
	 * it so that repeated start or visibility calls never queue a second chain of ticks.
	 */
	private boolean mRunning;
	/**
	 * Limits the illegal-format warning to the first failure per instance.
	 */
	private boolean mLogged;

	/**
	 * the format string provided to set custom formatting
	 */
	private String mFormat;

	/**
	 * the formatter object used to format the string if a custom format is set
	 */
	private Formatter mFormatter;

	/**
	 * the locale used to create the formatter object
	 */
	private Locale mFormatterLocale;

	/**
	 * the whole point of our new custom chrono is to be able to change the format of the time to Days, Hours, Minutes, Seconds
	 */
	private String mChronoFormat;

	/**
	 * Callback for a Chronometer tick event
	 */
	private OnChronometerTickListener mOnChronometerTickListener;

	/**
	 * Callback for a countdown complete event (whwn countdown counter reaches 00:00:00)
	 */
	private OnChronometerTickListener mOnCountdownCompleteListener;

	/**
	 * Reused argument array for the custom format
	 */
	private Object[] mFormatterArgs = new Object[1];

	/**
	 * Reused buffers for building the displayed text
	 */
	private StringBuilder mFormatBuilder;
	/**
	 * Shared by all formatRemainingTime calls; reuse works because each call returns a new String
	 * built from it.
	 */
	private StringBuilder mRecycle = new StringBuilder(8);

	/**
	 * Message code for the one-second tick, used both to post and to cancel tick messages.
	 */
	private static final int TICK_WHAT = 3;
	private static final char TIME_SEPARATOR = ':';
	private static final char TIME_PADDING = '0';

	/**
	 * The overloads compare their format argument to these constants by value and, on a match,
	 * build the text by hand instead of calling String.format.
	 */
	private static final String FAST_FORMAT_MMSS = "%1$02d:%2$02d";
	private static final String FAST_FORMAT_HMMSS = "%1$02d:%2$02d:%3$02d";
	private static final String FAST_FORMAT_DHHMMSS = "%1$02d:%2$02d:%3$02d:%4$02d";

	private static final String TAG = "CountdownChronometer";

	public CountdownChronometer(final Context context,
			final AttributeSet attrs, final int defStyle, final long base) {
		super(context, attrs, defStyle);

		init(base);
	}

	public CountdownChronometer(final Context context) {
		this(context, null, 0, 0L);
	}

	public CountdownChronometer(final Context context, final long base) {
		this(context, null, 0, base);
	}

	public CountdownChronometer(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0, 0L);
	}

	/**
	 * Renders the starting text at once, before start is called; with base 0 the deadline lies in
	 * the past, so the view shows 00:00.
	 */
	private void init(final long base) {
		this.mBase = base;
		this.updateText(System.currentTimeMillis());
	}

	/**
	 * @param base
	 *            The countdown time, in the format of the system time
	 */
	@Override
	public void setBase(final long base) {
		this.mBase = base;
		// The tick listener runs before the text is refreshed, so during this call it still sees
		// the text for the previous base.
		this.dispatchChronometerTick();
		this.updateText(System.currentTimeMillis());
	}

	/**
	 * @return The countdown time in the format of system time
	 */
	@Override
	public long getBase() {
		return this.mBase;
	}

	/**
	 * Sets the format string to be used to render the Chronometer, use null to
	 * unset the format and just use the default formatting of Days, Hours,
	 * Minutes, Seconds
	 */
	@Override
	public void setFormat(/* @Nullable */final String format) {
		this.mFormat = format;
		// The builder is sized from the first non-null format and kept afterwards; the Formatter
		// that writes into it is created lazily in updateText.
		if ((format != null) && (this.mFormatBuilder == null)) {
			this.mFormatBuilder = new StringBuilder(format.length() * 2);
		}
	}

	/**
	 * @return The Chronometer's format string, or null if none was set
	 */
	@Override
	public String getFormat() {
		return this.mFormat;
	}

	/**
	 * This is used to change the format of the counter. This method should only
	 * be used if the strings "%1$02d:%2$02d", "%1$02d:%2$02d:%3$02d" and
	 * "%1$02d:%2$02d:%3$02d:%4$02d" do not fit your needs.
	 */
	public void setCustomChronoFormat(/* @Nullable */final String chronoFormat) {
		this.mChronoFormat = chronoFormat;
	}

	/**
	 * @return The Chronometer's custom chrono format string, or null if none
	 *         was set
	 */
	public String getCustomChronoFormat() {
		return this.mChronoFormat;
	}

	/**
	 * Set a listener that will be invoked every second a tick has elapsed.
	 */
	@Override
	public void setOnChronometerTickListener(
			/* @Nullable */final OnChronometerTickListener listener) {
		this.mOnChronometerTickListener = listener;
	}

	/**
	 * @return The listener (may be null) that is listening for second tick
	 *         events
	 */
	@Override
	public OnChronometerTickListener getOnChronometerTickListener() {
		return this.mOnChronometerTickListener;
	}

	/**
	 * Set a listener that will be invoked when the countdown reaches 00:00:00
	 * (countdown complete).
	 */
	public void setOnCompleteListener(
			/* @Nullable */final OnChronometerTickListener listener) {
		this.mOnCountdownCompleteListener = listener;
	}

	/**
	 * @return The listener (may be null) that is listening for countdown
	 *         complete events
	 */
	public OnChronometerTickListener getOnCompleteListener() {
		return this.mOnCountdownCompleteListener;
	}

	/**
	 * Start counting down. Countdown begins at (base - now).
	 */
	@Override
	public void start() {
		this.mStarted = true;
		this.updateRunning();
	}

	/**
	 * Stop counting down. This does not affect the base as set from
	 * setBase(long), just the view display.
	 * 
	 * Call setBase(long) with the current time to reset the countdown after
	 * this method is called.
	 */
	@Override
	public void stop() {
		this.mStarted = false;
		this.updateRunning();
	}

	@Override
	public void setStarted(final boolean started) {
		this.mStarted = started;
		this.updateRunning();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.mVisible = false;
		this.updateRunning();
	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		this.mVisible = visibility == View.VISIBLE;
		this.updateRunning();
	}

	/**
	 * Updates the Chronometer's text display with the current countdown time.
	 * If the countdown reached 00:00:00, the method will return false, meaning
	 * that the countdown did not tick.
	 */
	private synchronized boolean updateText(final long now) {
		// Integer division truncates, so partial seconds are dropped: 2500 ms left gives 2, and
		// 999 ms left already gives 0, which ends the countdown.
		long seconds = (this.mBase - now) / 1000;
		boolean stillRunning = true;

		if (seconds <= 0) {
			seconds = 0;
			stillRunning = false;
		}

		String text = this.formatRemainingTime(this.mRecycle, seconds);

		// A custom format receives the time text as its single argument, e.g. "Left: %s" with 65
		// seconds remaining yields "Left: 01:05".
		if (this.mFormat != null) {
			final Locale loc = Locale.getDefault();
			// The Formatter is rebuilt when the default locale changes so that locale-sensitive
			// conversions follow the current setting.
			if ((this.mFormatter == null) || !loc.equals(this.mFormatterLocale)) {
				this.mFormatterLocale = loc;
				this.mFormatter = new Formatter(this.mFormatBuilder, loc);
			}
			// Formatter appends to its builder, so the builder is emptied first to keep earlier
			// ticks out of the result.
			this.mFormatBuilder.setLength(0);
			this.mFormatterArgs[0] = text;
			try {
				this.mFormatter.format(this.mFormat, this.mFormatterArgs);
				text = this.mFormatBuilder.toString();
			} catch (final IllegalFormatException ex) {
				// On a bad pattern the unwrapped time text is shown instead.
				if (!this.mLogged) {
					Log.w(CountdownChronometer.TAG,
							"Illegal format string: " + this.mFormat);
					this.mLogged = true;
				}
			}
		}
		this.setText(text);
		return stillRunning;
	}

	private void updateRunning() {
		boolean running = this.mVisible && this.mStarted;
		// Acts only on a change, so calling start twice or receiving repeated visibility events
		// leaves the single pending tick alone.
		if (running != this.mRunning) {
			if (running) {
				final boolean continued = this.updateText(System
						.currentTimeMillis());
				if (continued) {
					this.dispatchChronometerTick();
					this.mHandler.sendMessageDelayed(
							Message.obtain(this.mHandler, CountdownChronometer.TICK_WHAT),
							1000);
				} else {
					// Starting after the deadline never enters the running state: it clears
					// mStarted, fires the complete listener instead of a tick, and leaves mRunning
					// false.
					running = false;
					this.mStarted = false;
					this.mHandler.removeMessages(CountdownChronometer.TICK_WHAT);
					this.dispatchCountdownCompleteEvent();
				}
			} else {
				this.mHandler.removeMessages(CountdownChronometer.TICK_WHAT);
			}
			this.mRunning = running;
		}
	}

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the view and runs
	 * ticks there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message m) {
			// A message that was already queued when stop ran is ignored because mRunning is then
			// false.
			if (CountdownChronometer.this.mRunning) {
				final boolean continued = CountdownChronometer.this
						.updateText(System.currentTimeMillis());
				if (continued) {
					CountdownChronometer.this.dispatchChronometerTick();
					// Each tick is queued one second after the previous one was handled, so
					// intervals can drift, but the text is recomputed from the wall clock each
					// time.
					this.sendMessageDelayed(
							Message.obtain(this, CountdownChronometer.TICK_WHAT), 1000);
				} else {
					CountdownChronometer.this.dispatchCountdownCompleteEvent();
					// stop clears mStarted and, through updateRunning, sets mRunning false and
					// removes any queued tick.
					CountdownChronometer.this.stop();
				}
			}
		}
	};

	void dispatchChronometerTick() {
		if (this.mOnChronometerTickListener != null) {
			this.mOnChronometerTickListener.onChronometerTick(this);
		}
	}

	void dispatchCountdownCompleteEvent() {
		if (this.mOnCountdownCompleteListener != null) {
			this.mOnCountdownCompleteListener.onChronometerTick(this);
		}
	}

	/**
	 * Splits whole seconds into days, hours, minutes and seconds; e.g. 90061 gives 1 day, 1 hour,
	 * 1 minute and 1 second. A custom chrono format always receives all four values in that order.
	 * Otherwise the shortest built-in layout is chosen, so 3725 seconds renders as "1:02:05" and
	 * 125 as "02:05".
	 */
	private String formatRemainingTime(final StringBuilder recycle,
			long elapsedSeconds) {
		long days = 0;
		long hours = 0;
		long minutes = 0;
		final long seconds;

		if (elapsedSeconds >= 86400) {
			days = elapsedSeconds / 86400;
			elapsedSeconds -= 86400 * days;
		}
		if (elapsedSeconds >= 3600) {
			hours = elapsedSeconds / 3600;
			elapsedSeconds -= 3600 * hours;
		}
		if (elapsedSeconds >= 60) {
			minutes = elapsedSeconds / 60;
			elapsedSeconds -= 60 * minutes;
		}
		seconds = elapsedSeconds;

		String timeString;
		if (this.mChronoFormat != null) {
			timeString = CountdownChronometer.formatRemainingTime(recycle,
					this.mChronoFormat, days, hours, minutes, seconds);
		} else {
			if (days > 0) {
				timeString = CountdownChronometer.formatRemainingTime(recycle,
						CountdownChronometer.FAST_FORMAT_DHHMMSS, days, hours, minutes,
						seconds);
			} else {
				if (hours > 0) {
					timeString = CountdownChronometer.formatRemainingTime(recycle,
							CountdownChronometer.FAST_FORMAT_HMMSS, hours, minutes,
							seconds);
				} else {
					timeString = CountdownChronometer.formatRemainingTime(recycle,
							CountdownChronometer.FAST_FORMAT_MMSS, minutes, seconds);
				}
			}
		}

		return timeString;
	}

	/**
	 * Fast path: the leading day count is appended without padding and each later field as exactly
	 * two digits, which holds because after the split hours stay below 24 and minutes and seconds
	 * below 60. Any other format goes to String.format with all four values; 90061 seconds renders
	 * as "1:01:01:01".
	 */
	private static String formatRemainingTime(final StringBuilder recycle,
			final String format, final long days, final long hours,
			final long minutes, final long seconds) {
		String result = null;
		if (CountdownChronometer.FAST_FORMAT_DHHMMSS.equals(format)) {
			final StringBuilder sb;
			if (recycle == null) {
				sb = new StringBuilder(8);
			} else {
				recycle.setLength(0);
				sb = recycle;
			}

			sb.append(days).append(CountdownChronometer.TIME_SEPARATOR);

			if (hours < 10) {
				sb.append(CountdownChronometer.TIME_PADDING);
			} else {
				sb.append(CountdownChronometer.toDigitChar(hours / 10));
			}
			sb.append(CountdownChronometer.toDigitChar(hours % 10));
			sb.append(CountdownChronometer.TIME_SEPARATOR);

			if (minutes < 10) {
				sb.append(CountdownChronometer.TIME_PADDING);
			} else {
				sb.append(CountdownChronometer.toDigitChar(minutes / 10));
			}
			sb.append(CountdownChronometer.toDigitChar(minutes % 10));
			sb.append(CountdownChronometer.TIME_SEPARATOR);

			if (seconds < 10) {
				sb.append(CountdownChronometer.TIME_PADDING);
			} else {
				sb.append(CountdownChronometer.toDigitChar(seconds / 10));
			}
			sb.append(CountdownChronometer.toDigitChar(seconds % 10));

			result = sb.toString();
		} else {
			result = String.format(format, days, hours, minutes, seconds);
		}
		return result;
	}

	/**
	 * Same scheme with hours as the unpadded leading field; this layout is only chosen when days
	 * is 0, so hours is between 1 and 23.
	 */
	private static String formatRemainingTime(final StringBuilder recycle,
			final String format, final long hours, final long minutes,
			final long seconds) {
		String result = null;
		if (CountdownChronometer.FAST_FORMAT_HMMSS.equals(format)) {
			final StringBuilder sb;
			if (recycle == null) {
				sb = new StringBuilder(8);
			} else {
				recycle.setLength(0);
				sb = recycle;
			}

			sb.append(hours).append(CountdownChronometer.TIME_SEPARATOR);

			if (minutes < 10) {
				sb.append(CountdownChronometer.TIME_PADDING);
			} else {
				sb.append(CountdownChronometer.toDigitChar(minutes / 10));
			}
			sb.append(CountdownChronometer.toDigitChar(minutes % 10));
			sb.append(CountdownChronometer.TIME_SEPARATOR);

			if (seconds < 10) {
				sb.append(CountdownChronometer.TIME_PADDING);
			} else {
				sb.append(CountdownChronometer.toDigitChar(seconds / 10));
			}
			sb.append(CountdownChronometer.toDigitChar(seconds % 10));

			result = sb.toString();
		} else {
			result = String.format(format, hours, minutes, seconds);
		}
		return result;
	}

	/**
	 * Both fields are padded to two digits; minutes stay below 60 here because any full hour
	 * selects a longer layout.
	 */
	private static String formatRemainingTime(final StringBuilder recycle,
			final String format, final long minutes, final long seconds) {
		String result = null;
		if (CountdownChronometer.FAST_FORMAT_MMSS.equals(format)) {
			final StringBuilder sb;
			if (recycle == null) {
				sb = new StringBuilder(8);
			} else {
				recycle.setLength(0);
				sb = recycle;
			}

			if (minutes < 10) {
				sb.append(CountdownChronometer.TIME_PADDING);
			} else {
				sb.append(CountdownChronometer.toDigitChar(minutes / 10));
			}
			sb.append(CountdownChronometer.toDigitChar(minutes % 10));
			sb.append(CountdownChronometer.TIME_SEPARATOR);

			if (seconds < 10) {
				sb.append(CountdownChronometer.TIME_PADDING);
			} else {
				sb.append(CountdownChronometer.toDigitChar(seconds / 10));
			}
			sb.append(CountdownChronometer.toDigitChar(seconds % 10));

			result = sb.toString();
		} else {
			result = String.format(format, minutes, seconds);
		}
		return result;
	}

	/**
	 * Maps a value 0 to 9 to its ASCII digit, e.g. 7 becomes '7'; callers pass only the tens or
	 * units of values under 60.
	 */
	private static char toDigitChar(final long digit) {
		return (char) ('0' + digit);
	}
}
