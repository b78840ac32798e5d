/*
 * Shares one static copy-on-write camera list. CameraList returns that live list, so callers such
 * as MyCamera add to it directly.
 */
package com.calvirio.common.bean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局数据：已添加的摄像机
 */
public class HiDataValue {
	private static final List<MyCamera> cameraList = new CopyOnWriteArrayList<MyCamera>();

	public static List<MyCamera> CameraList() {
		return cameraList;
	}
}
