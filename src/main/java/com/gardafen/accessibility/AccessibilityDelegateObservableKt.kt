package com.gardafen.accessibility
