// Stand-in for Branch's BranchError (io.branch.referral, not served).
package io.branch.referral

class BranchError(val message: String)
