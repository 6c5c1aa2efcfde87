package com.example.artzavod_gps_family_tracker.help

/** A help document: an introduction and its topics. */
data class HelpDocument(val intro: String, val topics: List<HelpTopic>)

/** One help topic; shots are screenshot URLs. */
data class HelpTopic(val id: String, val title: String, val paragraphs: List<String>, val shots: List<String>)
