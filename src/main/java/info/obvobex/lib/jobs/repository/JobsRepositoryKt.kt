package info.obvobex.lib.jobs.repository
