// Stand-in for com.google.firebase.auth.ktx (firebase-auth-ktx): Firebase.auth over the local
// sign-in stand-in.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
