@ Sample firmware for the example and the tests: a Cortex-M program that counts in RAM.
	.syntax unified
	.cpu cortex-m4
	.thumb

	.section .vectors, "a"
	.word	_stack_top		@ initial stack pointer
	.word	Reset_Handler		@ reset
	.word	Default_Handler		@ NMI
	.word	Default_Handler		@ hard fault

	.text
	.thumb_func
	.global	Reset_Handler
Reset_Handler:
	ldr	r0, =counter		@ clear the counter
	movs	r1, #0
	str	r1, [r0]
	bl	main
	b	.

	.thumb_func
	.global	main
main:
	ldr	r4, =counter
loop:
	ldr	r0, [r4]
	bl	increment
	str	r0, [r4]
	b	loop

	.thumb_func
	.global	increment
increment:
	adds	r0, r0, #1
	bx	lr

	.thumb_func
	.global	Default_Handler
Default_Handler:
	b	.

	.section .rodata
	.global	magic
magic:
	.word	0x12345678
	.word	0xcafef00d

	.data
	.global	counter
counter:
	.word	0
