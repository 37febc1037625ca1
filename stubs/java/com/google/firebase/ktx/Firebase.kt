// Stand-in for com.google.firebase.ktx.Firebase (firebase-common-ktx): the receiver of the
// .firestore, .storage and .auth extension properties of the local Firebase replacement.
package com.google.firebase.ktx

object Firebase
