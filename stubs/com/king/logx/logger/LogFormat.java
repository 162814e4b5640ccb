// 替身：LogX 日志库的输出格式（本仓库可用的仓库不提供该库）。
package com.king.logx.logger;

public enum LogFormat {
  PLAIN
}
