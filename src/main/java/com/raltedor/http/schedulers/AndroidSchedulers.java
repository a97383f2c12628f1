/*
 * Runs RxJava 1 scheduled actions on Android's main looper by posting them to a Handler. A worker
 * wraps each action in a ScheduledAction and posts it as a message whose token is the worker
 * itself. Unsubscribing the worker can then remove all of its pending messages in one call, while
 * unsubscribing a single action removes only that one. Before running, each action checks both its
 * own flag and its worker's flag.
 */
package com.raltedor.http.schedulers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Schedulers that run work on Android's main thread.
 */
public final class AndroidSchedulers {

    private AndroidSchedulers() {
    }

    /**
     * 主线程：每个任务都经由 Handler 投递到主线程的 Looper 上执行
     */
    public static Scheduler mainThread() {
        // Each call creates a new Handler, but every scheduler it returns posts to the same main
        // looper.
        return new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }

    private static final class HandlerScheduler extends Scheduler {
        private final Handler handler;

        HandlerScheduler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Worker createWorker() {
            return new HandlerWorker(handler);
        }
    }

    /**
     * Posts each action as a message tagged with this worker, so unsubscribing the worker drops
     * every action it has not run yet.
     */
    private static final class HandlerWorker extends Scheduler.Worker {
        private final Handler handler;
        /**
         * Volatile because unsubscribe may be called on another thread than the main thread that
         * reads this flag in ScheduledAction.run.
         */
        private volatile boolean unsubscribed;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            // Once the worker is unsubscribed, nothing is posted, and the caller gets a
            // subscription that is already unsubscribed.
            if (unsubscribed) {
                return Subscriptions.unsubscribed();
            }
            ScheduledAction scheduled = new ScheduledAction(this, action);
            Message message = Message.obtain(handler, scheduled);
            // The worker is set as the message token, so removeCallbacksAndMessages(this) and
            // removeCallbacks(action, worker) can find this message later.
            message.obj = this;
            // toMillis truncates, so a delay of 1500 microseconds becomes 1 ms, and anything below
            // 1 ms runs with no delay.
            handler.sendMessageDelayed(message, unit.toMillis(delayTime));
            return scheduled;
        }

        @Override
        public void unsubscribe() {
            unsubscribed = true;
            handler.removeCallbacksAndMessages(this);
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }
    }

    private static final class ScheduledAction implements Runnable, Subscription {
        private final HandlerWorker worker;
        private final Action0 action;
        private volatile boolean unsubscribed;

        ScheduledAction(HandlerWorker worker, Action0 action) {
            this.worker = worker;
            this.action = action;
        }

        @Override
        public void run() {
            // A message already taken off the queue cannot be removed, so these flags are what
            // stop an action from running after either it or its worker was unsubscribed.
            if (!unsubscribed && !worker.unsubscribed) {
                action.call();
            }
        }

        @Override
        public void unsubscribe() {
            unsubscribed = true;
            // Passing the worker as the token removes only this runnable as posted by this worker.
            worker.handler.removeCallbacks(this, worker);
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }
    }
}
