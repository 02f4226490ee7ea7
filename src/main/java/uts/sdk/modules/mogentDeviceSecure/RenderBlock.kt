package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 渲染块：逐行定位信息与原始文本。
class RenderBlock(
  // 块类型。
  @JsonNotNull
  var kind: String,
  // 层级。
  @JsonNotNull
  var level: Number,
  // 缩进层级。
  @JsonNotNull
  var indent: Number,
  // 列表序号标记。
  @JsonNotNull
  var marker: String,
  // 原始文本。
  @JsonNotNull
  var text: String,
  // 内联样式区间列表。
  @JsonNotNull
  var spans: UTSArray<UTSArray<Number>>,
  // 折叠标记。
  @JsonNotNull
  var folded: Boolean = false,
  @JsonNotNull
  var links: UTSArray<String>
) : UTSObject()
