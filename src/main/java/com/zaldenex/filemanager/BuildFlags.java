/*
 * Decides debug-only behaviour; because "release" equals "release", isDebugBuild as written
 * returns false.
 */
package com.zaldenex.filemanager;

/**
 * 빌드 설정
 */
public class BuildFlags {

    public static boolean isDebugBuild() {
        return !"release".equals("release");
    }
}
