/*
 * Coordinates camera preview, video recording and photo capture through a state machine whose
 * states are CameraState. Public calls either feed a single event to the machine or add a Flow to
 * it. Bus subscriber methods mostly post their events onto the handler's thread before feeding
 * them to the machine, so those completions are handled there in posting order. Each transition
 * callback drives the CameraEncoder session, the CameraManager and the Recorder, and reports
 * outcomes through eventRelay, which forwards to the user's listener only when one is set.
 */
package com.garmevel.horizonSDK;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

import app.media.DisplayUtils;

import camera.AxisMode;
import camera.CameraEventListener;
import camera.CameraManager;
import camera.CameraSize;
import camera.CropMode;
import camera.FlexSpeed;
import camera.FrameDroppedCallback;
import camera.Recorder;
import camera.SdkState;
import camera.VideoConfig;

import events.FrameDroppedEvent;
import events.MuxerFinishedEvent;
import events.MuxerStartedEvent;
import events.MuxerWroteDataEvent;
import events.PhotoCapturedEvent;
import events.PreviewFailedToStartEvent;
import events.PreviewHasBeenRunningEvent;
import events.PreviewStartedEvent;
import events.PreviewStoppedEvent;
import events.PreviewWillStopEvent;
import events.SensorNotRespondingEvent;
import events.SensorRespondedEvent;
import events.SnapshotCapturedEvent;

import media.Muxer;
import media.MuxerFactory;

import statemachine.Event;
import statemachine.Flow;
import statemachine.State;
import statemachine.StateMachine;
import statemachine.TransitionAdapter;

 /**
  * Instances must be created on a thread with a Looper, because the no-argument Handler
  * constructor used by CameraHandler binds to the calling thread's Looper and throws otherwise.
  * That thread then runs every posted relay and state-machine step.
  */
 public final class CameraController {

     public enum CameraState implements State {
         UNINITIALIZED,
         INITIALIZED,
         STARTING,
         RUNNING_IDLE,
         STOPPING,
         HOT_SWAPPING_CAMERA,
         STARTING_RECORDING,
         RECORDING,
         STOPPING_RECORDING,
         PHOTO_CAPTURING,
         ;
         /**
          * Builds a new array on each call, listing all ten constants in declaration order.
          */
         public static CameraState[] allStates() {
             return new CameraState[] {CameraState.UNINITIALIZED, CameraState.INITIALIZED, CameraState.STARTING, CameraState.RUNNING_IDLE, CameraState.STOPPING, CameraState.HOT_SWAPPING_CAMERA, CameraState.STARTING_RECORDING, CameraState.RECORDING, CameraState.STOPPING_RECORDING, CameraState.PHOTO_CAPTURING};
         }
     }

     /**
      * Groups both startRecording arguments into one object because shouldStartRecordingEvent
      * carries a single payload; videoConfig may be null, and the start-recording transition then
      * derives one from the session's camera size.
      */
     private static class RecordingRequest {
         File outputFile;
         VideoConfig videoConfig;
     }

     /**
      * Flows added by startRunning, stopRunning and destroy; initialiseStateMachine gives each a
      * trigger per state, naming the event to use from that state.
      */
     private final Flow startRunningEvent = new Flow("START_RUNNING");
     private final Flow stopRunningEvent = new Flow("STOP_RUNNING");
     private final Flow destroyEvent = new Flow("DESTROY");
     /**
      * Request events fed by the public methods; the generic type is the payload handed to the
      * matching transition callback, e.g. shouldChangeCameraEvent carries the CameraConfig built
      * in swapCamera.
      */
     private final Event shouldStartRunningEvent = new Event("SHOULD_START_RUNNING");
     private final Event shouldStopRunningEvent = new Event("SHOULD_STOP_RUNNING");
     private final Event shouldReleaseEvent = new Event("SHOULD_RELEASE");
     private final Event<CameraEncoder.CameraConfig> shouldChangeCameraEvent = new Event("SHOULD_CHANGE_CAMERA");
     private final Event<RecordingRequest> shouldStartRecordingEvent = new Event("SHOULD_START_RECORDING");
     private final Event shouldStopRecordingEvent = new Event("SHOULD_STOP_RECORDING");
     private final Event<File> shouldCapturePhotoEvent = new Event("SHOULD_CAPTURE_PHOTO");

     /**
      * Completion events fed from the bus subscribers; they are the only way out of STARTING,
      * STOPPING, HOT_SWAPPING_CAMERA, STARTING_RECORDING, STOPPING_RECORDING and PHOTO_CAPTURING.
      */
     private final Event<PreviewStartedEvent> onPreviewStartedEvent = new Event("ON_PREVIEW_STARTED");
     private final Event onPreviewFailedToStartEvent = new Event("ON_PREVIEW_FAILED_TO_START");
     private final Event onPreviewStoppedEvent = new Event("ON_PREVIEW_STOPPED");
     private final Event onMuxerStartedEvent = new Event("ON_MUXER_STARTED");
     private final Event<File> onMuxerFinishedEvent = new Event("ON_MUXER_FINISHED");
     private final Event<PhotoCapturedEvent> onPhotoCapturedEvent = new Event("ON_PHOTO_CAPTURED");

     /**
      * Set by setEventListener and setCallback and both cleared to null by the release transition;
      * every use checks for null first.
      */
     private CameraEventListener listener = null;
     private FrameDroppedCallback completionCallback = null;

     // relays internal events to the user
     private CameraEventListener eventRelay = new CameraEventListener() {
         /**
          * preview has been running
          *
          * @param params
          * @param mirrorMode
          */
         @Override
         public void onPreviewHasBeenRunning(final Camera.Parameters params, final int mirrorMode) {
             // Posted so the listener runs on the handler's thread whatever thread calls this; the
             // null check happens inside the runnable, so a listener cleared before it runs is
             // skipped.
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     if (listener != null)
                         listener.onPreviewHasBeenRunning(params,mirrorMode);
                 }
             });
         }

         /**
          * recording stopped
          */
         @Override
         public void onRecordingStopped() {
             // Unlike the posted methods, this calls the listener on the calling thread; its only
             // caller here is the stop-recording transition.
             if (listener != null)
                 listener.onRecordingStopped();
         }

         /**
          * preview will stop
          */
         @Override
         public void onPreviewWillStop() {
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     if (listener != null)
                         listener.onPreviewWillStop();
                 }
             });
         }

         /**
          * Camera sensor stopped responding
          */
         @Override
         public void onSensorNotResponding() {
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     if (listener != null)
                         listener.onSensorNotResponding();
                 }
             });
         }

         /**
          * recording started on all tracks
          */
         @Override
         public void onRecordingStarted() {
             // Not posted; its caller is the muxer-started transition, which
             // onMuxerStartedAllTracks runs on the handler thread.
             if (listener != null)
                 listener.onRecordingStarted();
         }

         /**
          * Camera sensor responded after it previously stopped responding
          */
         @Override
         public void onSensorResponded() {
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     if (listener != null)
                         listener.onSensorResponded();
                 }
             });
         }

         /**
          * snapshot captured
          *
          * @param snapshot
          */
         @Override
         public void onSnapshotCaptured(File snapshot) {
             // Not posted, so the listener runs on whatever thread delivers the
             // SnapshotCapturedEvent to onSnapshotCaptured.
             if (listener != null)
                 listener.onSnapshotCaptured(snapshot);
         }

         /**
          * preview stopped
          */
         @Override
         public void onPreviewStopped() {
             // Called both when stopping ends in INITIALIZED and when the old preview stops during
             // a hot swap, so a listener also sees this during a camera swap.
             if (listener != null)
                 listener.onPreviewStopped();
         }

         /**
          * preview successfully started
          *
          * @param params
          * @param mirrorMode
          */
         @Override
         public void onPreviewStarted(final Camera.Parameters params, final int mirrorMode) {
             // Called from the STARTING to RUNNING_IDLE transition with the parameters and mirror
             // mode carried by the PreviewStartedEvent.
             if (listener != null)
                 listener.onPreviewStarted(params, mirrorMode);
         }

         /**
          * recording stopped and file has been written
          *
          * @param outputFile
          * @param success
          */
         @Override
         public void onRecordingFinished(File outputFile, boolean success) {
             // The only caller, the STOPPING_RECORDING to RUNNING_IDLE transition, passes true for
             // success.
             if (listener != null)
                 listener.onRecordingFinished(outputFile, success);
         }

         /**
          * notifies user that a focus request has been made at the given point
          *
          * @param x
          * @param y
          */
         @Override
         public void onFocusRequested(float x, float y) {
             // Reached on the handler thread through the MSG_ON_FOCUS message sent by focusAt.
             if (listener != null)
                 listener.onFocusRequested(x, y);
         }

         /**
          * preview failed to start
          */
         @Override
         public void onPreviewFailedToStart() {
             // Called from the STARTING to INITIALIZED fallback, after the session and preview
             // have been stopped.
             if (listener != null)
                 listener.onPreviewFailedToStart();
         }

         /**
          * called whenever more data has been written to file
          *
          * @param mediaType
          * @param bytes
          */
         @Override
         public void onMuxerWroteData(final long mediaType, final long bytes) {
             // The outer check skips posting when no listener is set; the inner check covers a
             // listener cleared between posting and running.
             if (listener != null)
                 handler.post(new Runnable() {
                     @Override
                     public void run() {
                         if (listener != null)
                             listener.onMuxerWroteData(mediaType, bytes);
                     }
                 });
         }

         /**
          * photo has been captured
          *
          * @param outputFile
          * @param success
          */
         @Override
         public void onPhotoCaptured(final File outputFile, final boolean success) {
             // Posted even though its caller, the photo-captured transition, already runs on the
             // handler thread, so the listener is called only after the current message finishes.
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     if (listener != null)
                         listener.onPhotoCaptured(outputFile, success);
                 }
             });
         }
     };

     /**
      * The constructor assigns it before creating the bus and the camera objects that receive the
      * bus and this controller.
      */
     private CameraHandler handler;

     /**
      * Handles two message kinds on the Looper thread: focus requests carrying a float array, and
      * frame-drop notices with no payload.
      */
     private final class CameraHandler extends Handler {
         private static final int MSG_ON_FOCUS = 1;
         private static final int MSG_ON_FRAME_DROPPED = 2;

         public CameraHandler() {
         }

         @Override
         public void handleMessage(Message msg) {
             switch (msg.what) {
                 case MSG_ON_FOCUS:
                     // msg.obj must be a float array of at least two elements, as built by
                     // focusAt: index 0 is x and index 1 is y.
                     float[] focus = (float[]) msg.obj;
                     eventRelay.onFocusRequested(focus[0], focus[1]);
                     break;
                 case MSG_ON_FRAME_DROPPED:
                     invokeCompletionCallback();
                     break;
                 default:
                     // Any other what code throws rather than being ignored, so an unknown message
                     // surfaces at once.
                     throw new RuntimeException("Unexpected msg what=" + msg.what);
             }
         }
     }

     /**
      * Runs on the handler thread via MSG_ON_FRAME_DROPPED and does nothing when no callback is
      * set.
      */
     private void invokeCompletionCallback() {
         if (completionCallback != null)
             completionCallback.onFrameDropped();
     }

     /**
      * session and cameraManager are set to null by the release transition, so calls that use them
      * after release throw NullPointerException; recorder is never cleared.
      */
     private V1.d_2 eventBus;
     private CameraManager cameraManager;
     private CameraEncoder session;
     private Recorder recorder;
     private StateMachine stateMachine;

     public CameraController(final Context context) {
         // Checked before anything is built, so a failed construction leaves no camera objects
         // behind.
         if (!SdkState.isInitialized())
             throw new RuntimeException("HorizonSDK was not initialized");

         // Built first, so stateMachine is non-null before this object is handed to the bus or to
         // CameraManager and CameraEncoder below.
         initialiseStateMachine();

         // set up the handler
         handler = new CameraHandler();

         // set up the bus and register the subscriber (self)
         eventBus = new V1.d_2("HVTCamera Bus");
         eventBus.e(this);

         // Must precede the session, because the CameraEncoder is given this manager.
         cameraManager = new CameraManager(context, this, eventBus);
         session = new CameraEncoder(context, eventBus, cameraManager, this);
         recorder = new Recorder();
     }

     private void initialiseStateMachine() {
         // The machine starts in INITIALIZED; UNINITIALIZED is reached only through release and
         // has no outgoing transition, so a released instance cannot be started again.
         stateMachine = new StateMachine(CameraState.INITIALIZED);

         // release and enter UNINITIALIZED state
         stateMachine.addTransition(CameraState.INITIALIZED, shouldReleaseEvent, CameraState.UNINITIALIZED, new TransitionAdapter() {
             @Override
             public void onTransitioned(State oldState, State newState, Object payload) {
                 Log.i("HVTCamera", "releasing");
                 // The session is released before the camera manager; clearing listener and
                 // completionCallback afterwards keeps already-posted relay runnables from
                 // reaching the user, since each checks for null when it runs.
                 session.release();
                 session = null;
                 cameraManager.release();
                 cameraManager = null;
                 eventBus.f(CameraController.this);
                 listener = null;
                 completionCallback = null;
                 Log.i("HVTCamera", "Release completed");
             }
         });

         // start starting
         stateMachine.addTransition(CameraState.INITIALIZED, shouldStartRunningEvent, CameraState.STARTING, new TransitionAdapter() {
             @Override
             public void onTransitioned(State oldState, State newState, Object payload) {
                 // Starts the session before the preview; the machine then waits in STARTING until
                 // a posted preview-started or preview-failed event arrives.
                 session.startRunning();
                 cameraManager.startPreview();
             }
         });

         // preview is running
         stateMachine.addTransition(CameraState.STARTING, onPreviewStartedEvent, CameraState.RUNNING_IDLE, new TransitionAdapter<PreviewStartedEvent>() {
             @Override
             public void onTransitioned(State oldState, State newState, PreviewStartedEvent payload) {
                 // The payload is the PreviewStartedEvent itself, passed through handleEvent by
                 // onPreviewStarted.
                 eventRelay.onPreviewStarted(payload.parameters, payload.mirrorMode);
             }
         });

         // preview failed to start during starting
         stateMachine.addTransition(CameraState.STARTING, onPreviewFailedToStartEvent, CameraState.INITIALIZED, new TransitionAdapter() {
             @Override
             public void onTransitioned(State oldState, State newState, Object payload) {
                 // Session and preview are stopped even though the preview failed to start, and
                 // the machine falls back to INITIALIZED so startRunning can be tried again.
                 session.stopRunning();
                 cameraManager.stopPreview();
                 eventRelay.onPreviewFailedToStart();
             }
         });

         // start stopping
         stateMachine.addTransition(CameraState.RUNNING_IDLE, shouldStopRunningEvent, CameraState.STOPPING, new TransitionAdapter() {
             @Override
             public void onTransitioned(State oldState, State newState, Object payload) {
                 // Same stop order as the failure path; the machine waits in STOPPING until the
                 // preview-stopped event moves it to INITIALIZED.
                 session.stopRunning();
                 cameraManager.stopPreview();
             }
         });

         // continue stopping after preview is stopped
         stateMachine.addTransition(CameraState.STOPPING, onPreviewStoppedEvent, CameraState.INITIALIZED, new TransitionAdapter() {
             @Override
             public void onTransitioned(State oldState, State newState, Object payload) {
                 eventRelay.onPreviewStopped();
             }
         });

         // from initialized
         stateMachine.addTransition(CameraState.INITIALIZED, shouldChangeCameraEvent, CameraState.INITIALIZED, new TransitionAdapter<CameraEncoder.CameraConfig>() {
             @Override
             public void onTransitioned(State oldState, State newState, CameraEncoder.CameraConfig payload) {
                 // Changing camera while INITIALIZED keeps the state and awaits no preview event.
                 session.changeCamera(payload);
             }
         });

         // from running
         stateMachine.addTransition(CameraState.RUNNING_IDLE, shouldChangeCameraEvent, CameraState.HOT_SWAPPING_CAMERA, new TransitionAdapter<CameraEncoder.CameraConfig>() {
             @Override
             public void onTransitioned(State oldState, State newState, CameraEncoder.CameraConfig payload) {
                 // From RUNNING_IDLE the swap has two phases: the machine next waits for a
                 // preview-stopped event, which moves it to STARTING, and then for a
                 // preview-started event back to RUNNING_IDLE, or a failure back to INITIALIZED.
                 session.changeCamera(payload);
             }
         });

         // start running again
         stateMachine.addTransition(CameraState.HOT_SWAPPING_CAMERA, onPreviewStoppedEvent, CameraState.STARTING, new TransitionAdapter() {
             @Override
             public void onTransitioned(State oldState, State newState, Object payload) {
                 eventRelay.onPreviewStopped();
             }
         });

         // start recording
         stateMachine.addTransition(CameraState.RUNNING_IDLE, shouldStartRecordingEvent, CameraState.STARTING_RECORDING, new TransitionAdapter<RecordingRequest>() {
             @Override
             public void onTransitioned(State oldState, State newState, RecordingRequest payload) {
                 // outputFile must be non-null, since getAbsolutePath is called on it without a
                 // check.
                 File outputFile = payload.outputFile;
                 VideoConfig videoConfig = payload.videoConfig;

                 // A null config falls back to the session's current camera size; for example, a
                 // 1920x1080 camera size yields VideoConfig(1920, 1080).
                 if (videoConfig == null) {
                     CameraSize cameraSize = session.getCameraSize();
                     videoConfig = new VideoConfig(cameraSize.getWidth(), cameraSize.getHeight());
                 }
                 // One MPEG-4 muxer is shared by session and recorder. Both are prepared with the
                 // same config before the recorder starts and the session starts recording; the
                 // machine then waits in STARTING_RECORDING for the muxer-started event.
                 Muxer muxer = MuxerFactory.create(outputFile.getAbsolutePath(), Muxer.Format.MPEG4);
                 muxer.setEventBus(eventBus);
                 session.prepareRecording(muxer, videoConfig);
                 recorder.prepare(muxer, videoConfig);
                 recorder.start();
                 session.startRecording();
             }
         });

         // muxer started
         stateMachine.addTransition(CameraState.STARTING_RECORDING, onMuxerStartedEvent, CameraState.RECORDING, new TransitionAdapter() {
             @Override
             public void onTransitioned(State oldState, State newState, Object payload) {
                 eventRelay.onRecordingStarted();
             }
         });

         // stop recording
         stateMachine.addTransition(CameraState.RECORDING, shouldStopRecordingEvent, CameraState.STOPPING_RECORDING, new TransitionAdapter() {
             @Override
             public void onTransitioned(State oldState, State newState, Object payload) {
                 // The recorder stops before the session. onRecordingStopped is reported at once,
                 // while onRecordingFinished waits in STOPPING_RECORDING for the muxer-finished
                 // event.
                 recorder.stop();
                 session.stopRecording();
                 eventRelay.onRecordingStopped();
             }
         });

         // continue stop recording after muxer is done
         stateMachine.addTransition(CameraState.STOPPING_RECORDING, onMuxerFinishedEvent, CameraState.RUNNING_IDLE, new TransitionAdapter<File>() {
             @Override
             public void onTransitioned(State oldState, State newState, File payload) {
                 // The payload is the output file taken from the MuxerFinishedEvent by
                 // onMuxerFinished.
                 eventRelay.onRecordingFinished(payload, true);
             }
         });

         // Photos are requested only from RUNNING_IDLE; no transition takes
         // shouldCapturePhotoEvent from PHOTO_CAPTURING or any recording state, so captures do not
         // overlap.
         stateMachine.addTransition(CameraState.RUNNING_IDLE, shouldCapturePhotoEvent, CameraState.PHOTO_CAPTURING, new TransitionAdapter<File>() {
             @Override
             public void onTransitioned(State oldState, State newState, File payload) {
                 session.capturePhoto(payload);
             }
         });

         stateMachine.addTransition(CameraState.PHOTO_CAPTURING, onPhotoCapturedEvent, CameraState.RUNNING_IDLE, new TransitionAdapter<PhotoCapturedEvent>() {
             @Override
             public void onTransitioned(State oldState, State newState, PhotoCapturedEvent payload) {
                 // Passes on the output file and success flag carried by the PhotoCapturedEvent.
                 eventRelay.onPhotoCaptured(payload.outputFile, payload.success);
             }
         });

         // Only INITIALIZED has a trigger, naming shouldStartRunningEvent for that state alone.
         startRunningEvent.addTrigger(CameraState.INITIALIZED, shouldStartRunningEvent, null, true);

         // Triggers cover each state on the way down: from RECORDING, shouldStopRecordingEvent
         // leads to STOPPING_RECORDING and, after the muxer finishes, to RUNNING_IDLE; there
         // shouldStopRunningEvent leads to STOPPING and, after the preview stops, to INITIALIZED,
         // the flow's final state.
         stopRunningEvent
                 .addTrigger(CameraState.RUNNING_IDLE, shouldStopRunningEvent, null, true)
                 .addTrigger(CameraState.RECORDING, shouldStopRecordingEvent, null, false)
                 .addFinalState(CameraState.INITIALIZED) ;

         // Same path as stopping, plus a trigger at INITIALIZED whose shouldReleaseEvent moves to
         // UNINITIALIZED and frees the camera objects.
         destroyEvent
                 .addTrigger(CameraState.INITIALIZED, shouldReleaseEvent, null,true)
                 .addTrigger(CameraState.RUNNING_IDLE, shouldStopRunningEvent, null, false)
                 .addTrigger(CameraState.RECORDING, shouldStopRecordingEvent, null, false) ;
     }

     public CropMode getDeviceInfo() {
         // Delegates to cameraManager, so it throws NullPointerException after release.
         return cameraManager.getPreviewCallback();
     }


     ////////////////////////////////////////////////////////////////////////////
     ///////////////////////////  BUS SUBSCRIBERS  //////////////////////////////
     ////////////////////////////////////////////////////////////////////////////

     @V1.e_2
     public void onFrameDropped(FrameDroppedEvent event) {
         // Only sends a message; the callback runs later on the handler thread through
         // invokeCompletionCallback.
         handler.obtainMessage(CameraHandler.MSG_ON_FRAME_DROPPED).sendToTarget();
     }

     @V1.e_2
     public void onPreviewHasBeenRunning(final PreviewHasBeenRunningEvent event) {
         // Not posted here, because eventRelay.onPreviewHasBeenRunning posts to the handler
         // itself.
         eventRelay.onPreviewHasBeenRunning(event.parameters, event.mirrorMode);
     }

     /**
      * preview has successfully started
      *
      * @param event
      */
     @V1.e_2
     public void onPreviewStarted(final PreviewStartedEvent event) {
         // Posted so the transition runs on the handler thread, in order with the other posted
         // completion events.
         handler.post(new Runnable() {
             @Override
             public void run() {
                 stateMachine.handleEvent(onPreviewStartedEvent, event);
             }
         });

     }

     /**
      * called whenever more data has been written to file
      *
      * @param event
      */
     @V1.e_2
     public void onMuxerWroteData(final MuxerWroteDataEvent event) {
         // eventRelay posts this itself, and only when a listener is set.
         eventRelay.onMuxerWroteData(event.mediaType, event.bytes);
     }

     /**
      * called when muxer has started on all tracks and recording has started
      *
      * @param event
      */
     @V1.e_2
     public void onMuxerStartedAllTracks(final MuxerStartedEvent event) {
         handler.post(new Runnable() {
             @Override
             public void run() {
                 // Uses handle rather than handleEvent because this event has no payload.
                 stateMachine.handle(onMuxerStartedEvent);
             }
         });
     }

     @V1.e_2
     public void onMuxerFinished(final MuxerFinishedEvent event) {
         handler.post(new Runnable() {
             @Override
             public void run() {
                 // The event's outputFile becomes the payload of the STOPPING_RECORDING
                 // transition.
                 stateMachine.handleEvent(onMuxerFinishedEvent, event.outputFile);
             }
         });
     }

     /**
      * called whenever camera sensor stops responding
      *
      * @param event
      */
     @V1.e_2
     public void onSensorNotResponding(SensorNotRespondingEvent event) {
         // eventRelay posts this to the handler; the state machine is not involved.
         eventRelay.onSensorNotResponding();
     }

     /**
      * called whenever camera sensor starts responding again
      *
      * @param event
      */
     @V1.e_2
     public void onSensorResponded(SensorRespondedEvent event) {
         eventRelay.onSensorResponded();
     }

     /**
      * called whenever camera is about to stop preview
      *
      * @param event
      */
     @V1.e_2
     public void onPreviewWillStop(PreviewWillStopEvent event) {
         eventRelay.onPreviewWillStop();
     }

     /**
      * called when snapshot is captured
      *
      * @param event
      */
     @V1.e_2
     public void onSnapshotCaptured(SnapshotCapturedEvent event) {
         // Not posted; the listener is called on the delivering thread.
         eventRelay.onSnapshotCaptured(event.snapshot);
     }

     /**
      * called when camera preview stopped
      *
      * @param event
      */
     @V1.e_2
     public void onPreviewStoppedEvent(PreviewStoppedEvent event) {
         handler.post(new Runnable() {
             @Override
             public void run() {
                 // In STOPPING this ends in INITIALIZED; in HOT_SWAPPING_CAMERA it moves to
                 // STARTING.
                 stateMachine.handle(onPreviewStoppedEvent);
             }
         });
     }

     /**
      * called when camera fails to start preview
      * @param event
      */
    @V1.e_2
    public void onPreviewFailedToStart(PreviewFailedToStartEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only STARTING has a transition for this event, falling back to INITIALIZED.
                stateMachine.handle(onPreviewFailedToStartEvent);
            }
        });
    }



    @V1.e_2
    public void onPhotoCaptured(final PhotoCapturedEvent event) {
         handler.post(new Runnable() {
             @Override
             public void run() {
                 // The whole event is the payload, so the transition can read both outputFile and
                 // success.
                 stateMachine.handleEvent(onPhotoCapturedEvent, event);
             }
         });
    }

     /**
      * Empty body: the event is received and ignored.
      */
     @V1.e_2
     public void onDeadEvent(V1.b_2 event) {
     }

     public void setPreviewView(HVTView previewView) {
         // Delegates to session, so it throws NullPointerException after release.
         session.setPreviewView(previewView);
     }

     /**
      * take a photo
      *
      * @param outputFile
      */
     public void capturePhoto(final File outputFile) {
         // Feeds the event on the caller's thread, not through the handler; the file becomes the
         // payload given to session.capturePhoto.
         stateMachine.handleEvent(shouldCapturePhotoEvent, outputFile);
     }

     /**
      * changes the output path for the recording, only while recording
      */
     public void changeOutputFile(File outputFile) {
         // In any other state the new file is ignored without notice.
         if (getState().equals(CameraState.RECORDING)) {
             session.changeOutputFile(outputFile);
         }
     }

     /**
      * start camera preview
      */
     public void startRunning() {
         // Adds the start flow to the machine instead of feeding shouldStartRunningEvent directly.
         stateMachine.addFlow(startRunningEvent);
     }

     /**
      * stop camera preview
      */
     public void stopRunning() {
         stateMachine.addFlow(stopRunningEvent);
     }

     private CameraState getState() {
         return (CameraState) stateMachine.getState();
     }

     /**
      * stop and release camera, stops recording as well.
      */
     public void destroy() {
         // Adds the destroy flow, whose triggers step down from RECORDING or RUNNING_IDLE to
         // release.
         stateMachine.addFlow(destroyEvent);
     }

     /**
      * stop recording. preview will remain active and user should expect to receive a notification
      * about muxing status (state of the file written to disk)
      */
     public void stopRecording() {
         // Only RECORDING has a transition for this event; STARTING_RECORDING has none.
         stateMachine.handle(shouldStopRecordingEvent);
     }

     /**
      * start recording to outputFile
      *
      * @param outputFile
      * @param videoConfig encoding options; when null the camera size is used
      */
     public void startRecording(File outputFile, VideoConfig videoConfig) {
         RecordingRequest request = new RecordingRequest();
         request.outputFile = outputFile;
         request.videoConfig = videoConfig;
         // Fed on the caller's thread; only RUNNING_IDLE has a transition for this event.
         stateMachine.handleEvent(shouldStartRecordingEvent, request);
     }

     public void setOutputFile(int mirrorMode, File outputFile) {
         cameraManager.setOutputFile(mirrorMode, outputFile);
     }

    public void setSessionMirrored(boolean mirrored) {
         session.setMirrored(mirrored);
    }

    public void setScreenAngle(int degrees) {
         // The normalized angle is what gets logged and passed to the session.
         int rotation = DisplayUtils.normalizeAngle(degrees);
        Log.i("HVTCamera", "Screen angle set to " + rotation);
         session.setDisplayRotation(rotation);
    }


    public void setCallback(FrameDroppedCallback callback) {
         // Replaces any previous callback; null turns off frame-drop notices, since
         // invokeCompletionCallback checks for it.
         this.completionCallback = callback;
    }

    public void setEventListener(CameraEventListener callback) {
         // Replaces any previous listener; null is allowed because every relay method checks for
         // it.
         this.listener = callback;
    }

     public void addRecordingListener(AxisMode recordingListener) {
         cameraManager.addRecordingListener(recordingListener);
     }

     public void addPreviewListener(FlexSpeed previewListener) {
         cameraManager.addPreviewListener(previewListener);
     }

    public void setPreviewCallback(CropMode previewCallback) {
         cameraManager.setPreviewCallback(previewCallback);
    }

    public CameraSize getVideoConfig() {
         return session.getVideoSize();
    }

    public CameraSize getPreviewSize() {
         return session.getPreviewSize();
    }

    public String getFlashMode() {
         return session.getFlashMode();
    }

    public int getScreenAngle() {
         return session.getScreenAngle();
    }

    public void setFlashMode(String flashMode) {
         session.setFlashMode(flashMode);
    }

    public void setMirrored(boolean mirrored) {
         session.setPauseRequested(mirrored);
    }

    public void focusAt(float x, float y) {
        // Packed into a two-element array so one Message carries both coordinates to the handler
        // thread.
        float[] coordinates = { x, y };
         handler.obtainMessage(CameraHandler.MSG_ON_FOCUS, coordinates).sendToTarget();
    }

    public void swapCamera(int mirrorMode, CameraSize sessionSize, CameraSize previewSize) {
         CameraEncoder.CameraConfig payload = new CameraEncoder.CameraConfig(mirrorMode, sessionSize, previewSize);
         // Fed on the caller's thread; only INITIALIZED and RUNNING_IDLE have transitions for this
         // event.
         stateMachine.handleEvent(shouldChangeCameraEvent, payload);
    }

     public boolean isReady() {
         // True in six of the ten states: RUNNING_IDLE, HOT_SWAPPING_CAMERA, STARTING_RECORDING,
         // RECORDING, STOPPING_RECORDING and PHOTO_CAPTURING.
         return !Arrays.asList(
                 new CameraState[]{
                         CameraState.UNINITIALIZED,
                         CameraState.INITIALIZED,
                         CameraState.STARTING,
                         CameraState.STOPPING
                 }).contains(getState());
     }

     public boolean isRunningIdle() {
         // False during any recording or capture state, unlike isReady.
         return getState().equals(CameraState.RUNNING_IDLE);
     }
 }
