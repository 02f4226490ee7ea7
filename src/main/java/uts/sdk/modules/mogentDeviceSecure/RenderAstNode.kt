package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/// 渲染 AST 节点：叶子节点与容器节点共用同一组可选字段。
class RenderAstNode(
  // 节点类型。
  @JsonNotNull
  var type: String,
  var literal: String? = null,
  var level: Number? = null,
  var listType: String? = null,
  var start: Number? = null,
  var delim: String? = null,
  var tight: Boolean? = null,
  var url: String? = null,
  var title: String? = null,
  var info: String? = null,
  var tasklist: Boolean? = null,
  var checked: Boolean? = null,
  var columns: Number? = null,
  var alignments: UTSArray<String>? = null,
  var header: Boolean? = null,
  var children: UTSArray<RenderAstNode>? = null
) : UTSObject()
