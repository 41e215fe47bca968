package com.normetix.Views

// 商品的音色列表
data class ApiResultListTimbreProductEntity(
  var data: List<StsTimbre> = listOf()
)
