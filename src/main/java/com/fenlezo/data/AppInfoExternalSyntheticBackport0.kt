package com.fenlezo.data
