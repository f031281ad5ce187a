/*
 * Keeps telestrator tasks in a tape queue persisted to one file, with each task converted through
 * the given Gson. It also reports its size on an Otto bus. The constructor registers the instance,
 * so the @Produce method gives the current size to each new subscriber. add and remove post a
 * fresh size after every change, and a null bus turns reporting off.
 */
package com.quataza.app.review;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.IOException;

public class TelestrationEventQueue extends TaskQueue<TelestratorTask> {

	private Bus bus;

	private TelestrationEventQueue(ObjectQueue<TelestratorTask> delegate, Bus bus) {
		super(delegate);
		this.bus = bus;
		if(bus != null) {
			bus.register(this);
		}
	}

	public static TelestrationEventQueue create(Gson gson, Bus bus, String filePath) {
		FileObjectQueue.Converter<TelestratorTask> converter = new GsonConverter<TelestratorTask>(gson, TelestratorTask.class);
		File file = new File(filePath);
		ObjectQueue<TelestratorTask> objectQueue;
		try {
			objectQueue = new FileObjectQueue<>(file, converter);
		} catch (IOException e) {
			// A queue file that can't be opened or created surfaces as an unchecked exception, so
			// callers need no IOException handling.
			throw new RuntimeException("Unable to create file queue.", e);
		}
		return new TelestrationEventQueue(objectQueue, bus);
	}


	@Override
	public void add(TelestratorTask task) {
		super.add(task);
		if(bus != null) {
			bus.post(produceSizeChanged());
		}
	}

	@Override
	public void remove() {
		super.remove();
		if(bus != null) {
			bus.post(produceSizeChanged());
		}
	}

	@Produce
	public TelestratorQueueSizeEvent produceSizeChanged() {
		return new TelestratorQueueSizeEvent(size());
	}

	public class TelestratorQueueSizeEvent {
		public final int size;
		public TelestratorQueueSizeEvent(int size) {
			this.size = size;
		}

		public int getSize() {
			return size;
		}
	}
}
