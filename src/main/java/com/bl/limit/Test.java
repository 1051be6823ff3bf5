package com.bl.limit;

import java.util.Arrays;

public class Test {
	public static void main(String[] args) {
		String us = "888|999|000";
		System.out.println(Arrays.toString(us.split("\\|")));
	}

}
