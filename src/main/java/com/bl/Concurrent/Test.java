/*
 * Prints the numbers 1 to 9999 on sixteen worker threads, in no fixed order.
 */
package com.bl.Concurrent;

public class Test {

	public static void main(String[] args) throws InterruptedException {

		FixThreadPool ftp = new FixThreadPool(16, new FixThreadPool.IHandle() {

			@Override
			public void run(Object param) {
				System.out.println(param.toString());

			}
		});

		// exec blocks whenever all sixteen Processors are busy.
		for (int i = 1; i < 10000; i++) {
			ftp.exec(String.valueOf(i));
		}

		ftp.stop();

	}

}
