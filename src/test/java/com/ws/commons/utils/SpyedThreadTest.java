/*
 * Checks that a SpyedThread can be told to exit and then started again, running its body a second
 * time. The body clears m_is_exited, counts the run, sleeps until m_exit_flag is set, then sets
 * m_is_exited.
 */
package com.ws.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SpyedThreadTest {

	@Test
	public void exitsAndStartsAgain() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		SpyedThread thread = new SpyedThread() {
			@Override
			public void run() {
				m_is_exited = false;
				runs.incrementAndGet();
				while (!m_exit_flag) {
					try {
						sleep(10000);
					} catch (InterruptedException e) {
					}
				}
				m_is_exited = true;
			}
		};
		thread.start();
		Thread.sleep(100);
		thread.exit();
		// Checked with no wait after exit, so exit must not return before the body has set
		// m_is_exited.
		assertTrue(thread.m_is_exited);
		thread.start();
		Thread.sleep(100);
		assertEquals(2, runs.get());
		assertTrue(!thread.m_is_exited);
		thread.exit();
		assertTrue(thread.m_is_exited);
	}
}
