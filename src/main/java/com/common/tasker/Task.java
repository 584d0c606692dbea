package com.common.tasker;

/**
 * Base of the app's start-up tasks: each does its work in run.
 */
public abstract class Task implements Runnable {
}
