/*
 * Shows queued one-time events as image buttons, one at a time, each for eventDuration ms. Every
 * addOneTimeEvent queues an event; when none is current it starts that event at once and schedules
 * doEventProcessing. Each pass of that runnable retires the current event (calls its listener's
 * onContextEventFailed, fades the button out unless it was clicked, moves it to garbageEvents),
 * starts the next queued event and removes buttons whose fade has ended. It re-posts itself while
 * anything is left. A click on the current button marks it hit, schedules the runnable at 0 ms and
 * calls onContextEvent; all timing goes through one Handler.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContextButton extends StackedView implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "ContextButton";
	
	/**
	 * Length of each fade in ms, and the re-check interval while only fading buttons remain.
	 */
	private static final long ANIMATION_DURATION = 500;
	public interface ContextEventListener 
	{
		boolean onContextEvent(int id);
		boolean onContextEventFailed(int id);
	}

	// -------------------------------------------------- static structures
	static final class ContextEvent
	{
		public int id = 0;
		public String text = null;
		public Bitmap img = null;
		public long tmBegin = 0;
		public boolean Animated = false;
		public boolean hit = false;
		public ImageButton button = null;
		public Animation animIn = null;
		public Animation animOut = null;
		public ContextEventListener listener = null;
		
		/**
		 * Each constructor makes a transparent ImageButton whose touches go to the outer view's
		 * onTouch; they differ only in how the image is set, and this one keeps the bitmap in img.
		 */
		public ContextEvent(ContextButton context, int _id, String _text, Bitmap _img, ContextEventListener _listener)
		{
			button = new ImageButton(context.mContext);
			if (button != null) {
				button.setImageBitmap(_img);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnTouchListener(context);
			}
			
			id = _id;
			text = _text;
			img = _img;
			listener = _listener;
			tmBegin = 0;
			Animated = false;
			hit = false;
		}
		
		public ContextEvent(ContextButton context, int _id, String _text, int resId, ContextEventListener _listener)
		{
			button = new ImageButton(context.mContext);
			if (button != null) {
				button.setImageResource(resId);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnTouchListener(context);
			}
			
			id = _id;
			text = _text;
			img = null;
			listener = _listener;
			tmBegin = 0;
			Animated = false;
			hit = false;
		}
		
		public ContextEvent(ContextButton context, int _id, String _text, Drawable draw, ContextEventListener _listener)
		{
			button = new ImageButton(context.mContext);
			if (button != null) {
				button.setImageDrawable(draw);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnTouchListener(context);
			}

			id = _id;
			text = _text;
			img = null;
			listener = _listener;
			tmBegin = 0;
			// The only place Animated can become true; runEvent then starts the frame animation.
			Animated = draw instanceof AnimationDrawable;
			hit = false;
		}
	}
	
	/**
	 * This button is added straight to the view, without a fade; it never enters the queue, so
	 * doEventProcessing never removes it.
	 */
	private ContextEvent backEvent = null;
	/**
	 * How long each one-time event stays current before it is retired; 5500 ms by default.
	 */
	private long eventDuration = 5500; // ms
	private LinkedList <ContextEvent> oneTimeEvents = new LinkedList <ContextEvent> ();
	/**
	 * FIFO of retired events whose buttons are still in the view until their fade-out ends or they
	 * were hit.
	 */
	private LinkedList <ContextEvent> garbageEvents = new LinkedList <ContextEvent> ();
	private AtomicBoolean eventStarted = new AtomicBoolean(false);
	private long eventBeginTime = 0;
	private ContextEvent currEvent = null; 
	private Handler mEventHandler = new Handler();
	private Context mContext;
    // EVENT PROCESSING running action
    private Runnable doEventProcessing = new Runnable() {
		// Example, eventDuration 5500: A added at t=0, B at t=1000. A shows at once and B waits.
		// At 5500 A is retired and fades, B shows, and the next pass is at 11000. There B is
		// retired and A's fade has ended, so A is removed; with only B left the pass repeats at
		// 11500. B is removed at 11500 or a later pass, and then nothing re-posts.
		public synchronized void run() {
			long tm = System.currentTimeMillis();
	
			ContextEvent event;
			// get current running event
			if (currEvent != null) 
			synchronized (currEvent) {
				event = currEvent;
			} else 
				event = currEvent;
			
			// stop current event listener
			if (event != null)
			{
				synchronized (garbageEvents) {
					// tmBegin now holds the retirement time.
					event.tmBegin = tm;
					garbageEvents.add(event);
					event.listener.onContextEventFailed(event.id);
				}
				// A hit button skips the fade-out; the removal loop checks hit first, so it goes
				// at the next pass.
				if (!event.hit)
					event.button.startAnimation(event.animOut);
			}
		
			synchronized (oneTimeEvents) {
				// get next event from events queue
				event = oneTimeEvents.poll();
				currEvent = event;
			}
			
			// remove buttons whose fade-out has finished
			ContextEvent gcEvent = garbageEvents.peek();
			// Stops at the first button still fading, so buttons leave in the order they were
			// retired.
			while (gcEvent != null) {
				if (gcEvent.hit || gcEvent.animOut.hasEnded())
				{
					removeView(gcEvent.button);
					garbageEvents.remove();
					gcEvent = garbageEvents.peek();
				}
				else
					gcEvent = null;
			}

			// do we have something to show?
			if (currEvent != null || garbageEvents.size() != 0) {
				if (currEvent != null) {
					runEvent(currEvent);
					mEventHandler.postDelayed(this, eventDuration);
				}
				else
					mEventHandler.postDelayed(this, ANIMATION_DURATION);
			}
		}
    };
	
	public ContextButton(Context context) {
		super(context);
		mContext = context;
	}
	
	
	/**
	 * All three overloads queue the event and call beginEvent; it shows at once only when no event
	 * is current.
	 */
	public void addOneTimeEvent (int id, String text, Bitmap img, ContextEventListener listener) {
		ContextEvent event = new ContextEvent(this, id, text, img, listener);
		synchronized(oneTimeEvents) {
			oneTimeEvents.add(event);
		}		
		beginEvent();
	}

	public void addOneTimeEvent (int id, String text, int img, ContextEventListener listener) {
		ContextEvent event = new ContextEvent(this, id, text, img, listener);
		synchronized(oneTimeEvents) {
			oneTimeEvents.add(event);
		}		
		beginEvent();
	}

	public void addOneTimeEvent (int id, String text, Drawable draw, ContextEventListener listener) {
		ContextEvent event = new ContextEvent(this, id, text, draw, listener);
		synchronized(oneTimeEvents) {
			oneTimeEvents.add(event);
		}		
		beginEvent();
	}

	/**
	 * Unlike runEvent, this sets no click listener, so clicks on this button never reach onClick;
	 * touches still give haptic feedback.
	 */
	public void addBackgroundEvent (int id, String text, int buttonMap, ContextEventListener listener) {
		ContextEvent event = new ContextEvent(this, id, text, buttonMap, listener);
		backEvent = event;
		addView(backEvent.button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	
	/**
	 * Read only when a pass is scheduled, so it takes effect from the next event that starts.
	 */
	public void setEventDuration(long msDuration) { eventDuration = msDuration; }
	
	private void beginEvent() {
			eventBeginTime = System.currentTimeMillis();

			boolean runEvent = false;
			ContextEvent event = null;

			synchronized (oneTimeEvents) {
				// leave the event queued while another one is showing
				if (currEvent == null) {
					event = oneTimeEvents.poll();
					currEvent = event;
					runEvent = true;
				}
			}
		
			if (runEvent) {
				runEvent(event);
				// Removing pending passes first, such as one still waiting on fading buttons,
				// keeps a single timer, counted from this event's start.
				mEventHandler.removeCallbacks(doEventProcessing);
				mEventHandler.postDelayed(doEventProcessing, eventDuration);
			}
	}
	/**
	 * The fade-in fills before and after, so the button is transparent from the start and stays
	 * opaque. The fade-out fills only after, so the button stays invisible until the removal loop
	 * takes it away. Both fades are forced to ANIMATION_DURATION.
	 */
	private void runEvent(ContextEvent event) {
		event.tmBegin = System.currentTimeMillis();
    	
        event.animIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        event.animIn.setFillEnabled(true);
        event.animIn.setFillAfter(true);
        event.animIn.setFillBefore(true);
        event.animIn.setDuration(ANIMATION_DURATION);
        
        event.animOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
        event.animOut.setFillEnabled(true);
        event.animOut.setFillAfter(true);
        event.animOut.setFillBefore(false);
        event.animOut.setDuration(ANIMATION_DURATION);
        
        event.button.setVisibility(View.VISIBLE);
        event.button.setOnClickListener(this);
        invalidate();
        
        event.button.startAnimation(event.animIn);
        
        // The button joins the view each time its event starts; only the removal loop in
        // doEventProcessing takes it out again.
        addView(event.button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the Drawable constructor sets Animated, and only for an AnimationDrawable.
        if (event.Animated) {
        	AnimationDrawable frameAnimation = (AnimationDrawable) event.button.getDrawable();
        	if (frameAnimation != null)
        		frameAnimation.start();
        }
	}
	
	@Override
	public void onClick(View v) {
		// A click on the current event's button retires it at once instead of after
		// eventDuration; a click on a button still fading out leaves the schedule as it is. The
		// 0 ms post runs after onContextEvent returns.
		// get current running event
		if (currEvent != null) {
			ContextEvent event;
			synchronized (currEvent) {
				event = currEvent;
				if (event != null && event.button == v)
					event.hit = true;
			}
			if (event != null && event.hit) {
				mEventHandler.removeCallbacks(doEventProcessing);
				mEventHandler.postDelayed(doEventProcessing, 0);
				// The listener runs after the immediate pass is posted, and that pass runs only
				// after this method returns.
				event.listener.onContextEvent(event.id);
			}
		}
	}

	// ---------------- OnTouchListener
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)  {
			// Gives haptic feedback on press and returns false, so click handling still takes
			// place.
			this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);			
		}
		return false;
	}
}
