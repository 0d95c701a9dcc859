/*
 * Routes incoming BLE characteristic bytes to per-UUID dispatchers and runs outgoing commands one
 * at a time. init maps five dispatchers by the UUID each reports, onDispatch hands bytes to the
 * matching dispatcher's callback, and release unmaps them. The A6 and A8 dispatchers only forward
 * to the A5 and A7 instances they are built with, so tasks register with A4, A5 or A7 through the
 * getters. submitCommand and completeCommand both post to one Handler, and the queue's head is the
 * single command in flight.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

public class LeDispatcher implements ILeCommandDispatcher {
	private final Context context;

	/**
	 * Empty until init runs, so any onDispatch before that falls into the error-log branch.
	 */
	private final Map<UUID, ILeTaskCommandDispatcher> staticLeCommandDispatcherMap = new ArrayMap<>();
	/**
	 * The head is the command that has been submitted; later entries wait until completeCommand
	 * removes the head.
	 */
	private final List<ILeCommand> commandQueue = new LinkedList<>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs LeDispatcher, so
	 * that thread must have one; queue changes made in posted runnables happen in post order.
	 */
	private final Handler commandHandler = new Handler();

	private final AttrA4TaskCommandDispatcher attrA4CommandDispatcher = new AttrA4TaskCommandDispatcher();
	private final AttrA5TaskCommandDispatcher attrA5CommandDispatcher = new AttrA5TaskCommandDispatcher();
	/**
	 * A6 and A8 must get these same A5 and A7 instances; otherwise their forwarded data would miss
	 * the callbacks registered through the getters.
	 */
	private final AttrA6TaskCommandDispatcher attrA6CommandDispatcher = new AttrA6TaskCommandDispatcher(attrA5CommandDispatcher);
	private final AttrA7TaskCommandDispatcher attrA7CommandDispatcher = new AttrA7TaskCommandDispatcher();
	private final AttrA8TaskCommandDispatcher attrA8CommandDispatcher = new AttrA8TaskCommandDispatcher(attrA7CommandDispatcher);
	/**
	 * init and release walk this array, so a dispatcher left out of it never receives onDispatch
	 * data.
	 */
	private final ILeTaskCommandDispatcher[] staticLeCommandDispatchers = new ILeTaskCommandDispatcher[]{attrA4CommandDispatcher, attrA5CommandDispatcher, attrA6CommandDispatcher, attrA7CommandDispatcher, attrA8CommandDispatcher};
	private IBtGatt btGatt;

	@Override
	public void setBtGatt(IBtGatt btGatt) {
		this.btGatt = btGatt;
	}

	@Override
	public IBtGatt getBtGatt() {
		return btGatt;
	}

	public LeDispatcher(Context context) {
		this.context = context;
	}

	@Override
	public AttrA4TaskCommandDispatcher getCommandDispatcherA4() {
		return attrA4CommandDispatcher;
	}

	@Override
	public AttrA5TaskCommandDispatcher getCommandDispatcherA5() {
		return attrA5CommandDispatcher;
	}

	@Override
	public AttrA6TaskCommandDispatcher getCommandDispatcherA6() {
		return attrA6CommandDispatcher;
	}

	@Override
	public AttrA7TaskCommandDispatcher getCommandDispatcherA7() {
		return attrA7CommandDispatcher;
	}

	@Override
	public AttrA8TaskCommandDispatcher getCommandDispatcherA8() {
		return attrA8CommandDispatcher;
	}

	@Override
	public void init() {
		Timber.d("open");
		for (ILeTaskCommandDispatcher dispatcher : staticLeCommandDispatchers) {
			staticLeCommandDispatcherMap.put(dispatcher.getUuid(), dispatcher);
		}
	}

	@Override
	public void release() {
		Timber.d("release");
		for (ILeTaskCommandDispatcher dispatcher : staticLeCommandDispatchers) {
			// Removal is by UUID, so after release every onDispatch logs an error until init is
			// called again.
			staticLeCommandDispatcherMap.remove(dispatcher.getUuid());
		}
	}

	@Override
	public void onConnect() {
		Timber.d("onHandshakeComplete");
	}

	@Override
	public void onDisconnect() {
		Timber.d("onDisconnect");
		// Every queued command, including the head already submitted, gets onDisconnect. The queue
		// is then emptied so the next submitCommand starts at once. This runs on the calling
		// thread, not through commandHandler.
		for (ILeCommand command : commandQueue) {
			command.getCallback().onDisconnect();
		}
		commandQueue.clear();
	}

	@Override
	public void submitCommand(ILeCommand command) {
		Timber.d("submitCommand");
		commandHandler.post(() -> {
			// A command is submitted here only if it lands in an empty queue; otherwise it waits
			// for completeCommand. Example: submitting A then B gives [A, B], and only A.submit()
			// is called.
			boolean wasEmpty = commandQueue.isEmpty();
			commandQueue.add(command);
			if (!wasEmpty) {
				return;
			}
			command.submit();
		});
	}

	@Override
	public void cancelCommand(ILeCommand command) {

	}

	@Override
	public void onDispatch(UUID uuid, byte[] bytes) {
		ILeTaskCommandDispatcher dispatcher = staticLeCommandDispatcherMap.get(uuid);
		if (dispatcher != null) {
			dispatcher.getCallback().onDispatch(bytes);
		} else {
			Timber.e("no dispatcher for %s", uuid);
		}
	}

	@Override
	public void completeCommand(ILeCommand command) {
		commandHandler.post(() -> {
			// onComplete runs before removal, so the callback still sees its command queued.
			// Continuing the example, completing A leaves [B] and calls B.submit(); completing B
			// empties the queue and stops.
			command.getCallback().onComplete();
			commandQueue.remove(command);
			if (commandQueue.isEmpty()) {
				Timber.d("queue empty");
				return;
			}
			Timber.d("next queued command");
			commandQueue.get(0).submit();
		});
	}

	/**
	 * registerTask and unregisterTask do nothing here; each notification on this UUID is passed to
	 * the A7 dispatcher's callback, so it reaches the callbacks registered there.
	 */
	public static class AttrA8TaskCommandDispatcher implements ILeTaskCommandDispatcher {

		private final ILeTaskDispatcher.ILeTaskDispatcherCallback leTaskCallback = new ILeTaskDispatcher.ILeTaskDispatcherCallback() {
			@Override
			public void onDispatch(byte[] bytes) {
				attrA7CommandDispatcher.getCallback().onDispatch(bytes);
			}
		};

		private final AttrA7TaskCommandDispatcher attrA7CommandDispatcher;

		AttrA8TaskCommandDispatcher(AttrA7TaskCommandDispatcher attrA7CommandDispatcher) {
			this.attrA7CommandDispatcher = attrA7CommandDispatcher;
		}

		@Override
		public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
			return leTaskCallback;
		}

		@Override
		public UUID getUuid() {
			return BleUtility.UUID_CHAR8_BYTE_NOTIFY;
		}

		@Override
		public void registerTask(ILeTaskDispatcher task) {
		}

		@Override
		public void unregisterTask(ILeTaskDispatcher task) {
		}
	}

	public static class AttrA7TaskCommandDispatcher implements ILeTaskCommandDispatcher {

		/**
		 * Kept in registration order; a callback registered twice is called twice per packet, and
		 * each unregisterTask removes one occurrence.
		 */
		private final List<IA7Command.IA7CommandCallback> callbacks = new ArrayList<>();

		/**
		 * Every registered callback gets the same array. Registering or unregistering inside
		 * onDispatch would change the ArrayList mid-iteration and throw
		 * ConcurrentModificationException.
		 */
		private ILeTaskDispatcher.ILeTaskDispatcherCallback leTaskCallback = bytes -> {
			for (ILeTaskDispatcher.ILeTaskDispatcherCallback callback : callbacks) {
				callback.onDispatch(bytes);
			}
		};

		@Override
		public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
			return leTaskCallback;
		}

		@Override
		public UUID getUuid() {
			return BleUtility.UUID_CHAR7_BYTE_WRITE;
		}

		@Override
		public void registerTask(ILeTaskDispatcher task) {
			// Throws RuntimeException unless the task is an IA7Command whose callback is an
			// IA7CommandCallback, so only such callbacks enter the list; unregisterTask applies
			// the same checks.
			if (task instanceof IA7Command) {
				ILeTaskDispatcher.ILeTaskDispatcherCallback callback = ((IA7Command) task).getCallback();
				if (callback instanceof IA7Command.IA7CommandCallback) {
					callbacks.add((IA7Command.IA7CommandCallback) callback);
				} else {
					throw new RuntimeException("must implement IA7Command.IA7Command");
				}
			} else {
				throw new RuntimeException("must implement IA7Command");
			}
		}

		@Override
		public void unregisterTask(ILeTaskDispatcher task) {
			if (task instanceof IA7Command) {
				ILeTaskDispatcher.ILeTaskDispatcherCallback callback = ((IA7Command) task).getCallback();
				if (callback instanceof IA7Command.IA7CommandCallback) {
					callbacks.remove((IA7Command.IA7CommandCallback) callback);
				} else {
					throw new RuntimeException("must implement IA7Command.IA7CommandCallback");
				}
			} else {
				throw new RuntimeException("must implement IA7Command");
			}
		}

		interface IA7Command extends ILeTaskDispatcher {
			interface IA7CommandCallback extends ILeTaskDispatcher.ILeTaskDispatcherCallback {
			}
		}
	}


	/**
	 * Works like the A8 dispatcher but forwards to A5: data on this UUID reaches callbacks
	 * registered with A5, and its own register and unregister do nothing.
	 */
	public static class AttrA6TaskCommandDispatcher implements ILeTaskCommandDispatcher {

		private final ILeTaskDispatcher.ILeTaskDispatcherCallback leTaskCallback = new ILeTaskDispatcher.ILeTaskDispatcherCallback() {
			@Override
			public void onDispatch(byte[] bytes) {
				attrA5CommandDispatcher.getCallback().onDispatch(bytes);
			}
		};

		private final AttrA5TaskCommandDispatcher attrA5CommandDispatcher;

		AttrA6TaskCommandDispatcher(AttrA5TaskCommandDispatcher attrA5CommandDispatcher) {
			this.attrA5CommandDispatcher = attrA5CommandDispatcher;
		}

		@Override
		public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
			return leTaskCallback;
		}

		@Override
		public UUID getUuid() {
			return BleUtility.UUID_CHAR_20_BYTE_NOTIFY;
		}

		@Override
		public void registerTask(ILeTaskDispatcher task) {
		}

		@Override
		public void unregisterTask(ILeTaskDispatcher task) {
		}
	}

	public static class AttrA5TaskCommandDispatcher implements ILeTaskCommandDispatcher {

		private final List<IA5Command.IA5CommandCallback> callbacks = new ArrayList<>();

		private ILeTaskDispatcher.ILeTaskDispatcherCallback leTaskCallback = bytes -> {
			for (ILeTaskDispatcher.ILeTaskDispatcherCallback callback : callbacks) {
				callback.onDispatch(bytes);
			}
		};


		@Override
		public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
			return leTaskCallback;
		}

		@Override
		public UUID getUuid() {
			return BleUtility.UUID_CHAR_20_BYTE_WRITE;
		}

		@Override
		public void registerTask(ILeTaskDispatcher task) {
			if (task instanceof IA5Command) {
				ILeTaskDispatcher.ILeTaskDispatcherCallback callback = ((IA5Command) task).getCallback();
				if (callback instanceof IA5Command.IA5CommandCallback) {
					callbacks.add((IA5Command.IA5CommandCallback) callback);
				} else {
					throw new RuntimeException("must implement IA5Command.IA5CommandCallback");
				}
			} else {
				throw new RuntimeException("must implement IA5Command");
			}
		}

		@Override
		public void unregisterTask(ILeTaskDispatcher task) {
			if (task instanceof IA5Command) {
				ILeTaskDispatcher.ILeTaskDispatcherCallback callback = ((IA5Command) task).getCallback();
				if (callback instanceof IA5Command.IA5CommandCallback) {
					callbacks.remove((IA5Command.IA5CommandCallback) callback);
				} else {
					throw new RuntimeException("must implement IA5Command.IA5CommandCallback");
				}
			} else {
				throw new RuntimeException("must implement IA5Command");
			}
		}

		interface IA5Command extends ILeTaskDispatcher {
			interface IA5CommandCallback extends ILeTaskDispatcher.ILeTaskDispatcherCallback {
			}
		}
	}


	public static class AttrA4TaskCommandDispatcher implements ILeTaskCommandDispatcher {
		/**
		 * Holds one callback per signature byte; a second task with the same signature replaces
		 * the first.
		 */
		private final Map<Byte, IA4Command.IA4CommandCallback> dispatcherMap = new ArrayMap<>();

		private final ILeTaskDispatcher.ILeTaskDispatcherCallback leTaskCallback = bytes -> {
			// Byte 1 selects the callback, so a packet shorter than two bytes throws
			// ArrayIndexOutOfBoundsException. Example: {x, 0x05, ...} goes only to the callback
			// for signature 0x05, and unregistered signatures are dropped without logging.
			byte signature = bytes[1];
			IA4Command.IA4CommandCallback callback = dispatcherMap.get(signature);
			if (callback != null) {
				callback.onDispatch(bytes);
			}
		};


		@Override
		public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
			return leTaskCallback;
		}

		@Override
		public UUID getUuid() {
			return BleUtility.UUID_CHAR_NOTIFY;
		}

		@Override
		public void registerTask(ILeTaskDispatcher task) {
			if (task instanceof IA4Command) {
				ILeTaskDispatcher.ILeTaskDispatcherCallback callback = task.getCallback();
				if (callback instanceof IA4Command.IA4CommandCallback) {
					dispatcherMap.put(((IA4Command) task).getSignature(), (IA4Command.IA4CommandCallback) callback);
				} else {
					throw new RuntimeException("must implement IA4Command.IA4CommandCallback");
				}
			} else {
				throw new RuntimeException("must implement IA4Command");
			}
		}

		@Override
		public void unregisterTask(ILeTaskDispatcher task) {
			if (task instanceof IA4Command) {
				// Removes whatever callback holds this signature, even one stored by a later task
				// with the same signature. A task that is not an IA4Command is ignored here rather
				// than rejected with an exception.
				dispatcherMap.remove(((IA4Command) task).getSignature());
			}
		}

		public interface IA4Command extends ILeTaskDispatcher {
			byte getSignature();

			interface IA4CommandCallback extends ILeTaskDispatcher.ILeTaskDispatcherCallback {
			}
		}
	}
}
