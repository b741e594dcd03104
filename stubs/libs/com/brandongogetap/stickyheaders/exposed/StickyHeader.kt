// Stand-in for StickyHeaders' StickyHeader (com.brandongogetap:stickyheaders is not served): marks a header row.
package com.brandongogetap.stickyheaders.exposed

interface StickyHeader
